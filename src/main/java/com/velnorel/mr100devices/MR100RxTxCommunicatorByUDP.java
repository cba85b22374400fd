package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.RxTxCommunicator;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * The serial pass-through in datagrams. The init bytes open the link and, sent every second,
 * keep it; the module sends the flight controller's bytes to where they came from.
 */
public class MR100RxTxCommunicatorByUDP extends RxTxCommunicator {
    private volatile byte[] initByte = new byte[0];
    private long lastInitTime;

    public MR100RxTxCommunicatorByUDP(MR100Devices devices) {
        super(devices);
        port = MR100Devices.SERIAL_PORT;
    }

    /** Counts the link as lost when nothing came for that many seconds. */
    public void setReceivedTimeout(boolean enable, int seconds) {
        receiveTimeout = enable ? seconds * 1000 : 0;
    }

    public void setInitByte(byte[] initByte) {
        this.initByte = initByte;
    }

    @Override
    protected Closeable open() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        socket.connect(new InetSocketAddress(devices.host, port));
        socket.setSoTimeout(500);
        lastInitTime = 0;
        return socket;
    }

    @Override
    protected int receive(Closeable current, byte[] buffer) throws IOException {
        if (initByte.length > 0 && System.currentTimeMillis() - lastInitTime >= 1000) {
            write(current, initByte);
            lastInitTime = System.currentTimeMillis();
        }
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        ((DatagramSocket) current).receive(packet);
        return packet.getLength();
    }

    @Override
    protected void write(Closeable current, byte[] data) throws IOException {
        ((DatagramSocket) current).send(new DatagramPacket(data, data.length));
    }
}
