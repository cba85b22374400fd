package com.velnorel.fhdevices;

import com.velnorel.deviceshub.base.RxTxCommunicator;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/** The serial channel logs in with the baud rate ("LOGIN 115200"); the module then passes bytes at that rate. */
public class FHRxTxCommunicator extends RxTxCommunicator {
    /** The baud rate of the live link. */
    public volatile int currentBaudRate;
    private volatile int baudRate = 115200;

    public FHRxTxCommunicator(FHDevices devices) {
        super(devices);
        port = FHDevices.SERIAL_PORT;
    }

    /** A live link at another rate is closed, to be connected again at the new one. */
    void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        if (isConnected() && currentBaudRate != baudRate) {
            disconnectInternal();
        }
    }

    /** Counts the link as lost when nothing came for 3 s (the flight controller reports steadily). */
    public void setReconnectIfNoReceive(boolean enable) {
        receiveTimeout = enable ? 3000 : 0;
    }

    @Override
    protected Closeable open() throws IOException {
        int rate = baudRate;
        Socket socket = openSocket("LOGIN " + rate, 1);
        socket.setSoTimeout(500);
        currentBaudRate = rate;
        return socket;
    }
}
