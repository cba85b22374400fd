package com.velnorel.deviceshub.base;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The serial pass-through to the flight controller: bytes sent go down the serial line, bytes
 * received come up to the callback on the receive thread, one chunk per call. Over TCP unless the
 * module says otherwise.
 */
public abstract class RxTxCommunicator extends Communicator {
    private volatile OnReceiveCallback onReceiveCallback;
    /** Milliseconds without anything received after which the link counts as lost; 0 for never. */
    protected volatile int receiveTimeout;

    public RxTxCommunicator(Devices devices) {
        super(devices);
    }

    /** null: no listener. */
    public void setOnReceiveCallback(OnReceiveCallback onReceiveCallback) {
        this.onReceiveCallback = onReceiveCallback;
    }

    public int send(byte[] data) {
        Closeable current = link;
        if (current == null) {
            return -1;
        }
        try {
            write(current, data);
            return data.length;
        } catch (IOException e) {
            lost(current);
            return -1;
        }
    }

    /** Sends are written at once, so there is nothing to interrupt. */
    public int interruptSend() {
        return 0;
    }

    @Override
    protected Closeable open() throws IOException {
        Socket socket = openSocket("LOGIN", 1);
        socket.setSoTimeout(500);
        return socket;
    }

    /** Reads the next chunk; throws when the link ends, SocketTimeoutException when nothing came. */
    protected int receive(Closeable current, byte[] buffer) throws IOException {
        int length = ((Socket) current).getInputStream().read(buffer);
        if (length < 0) {
            throw new EOFException();
        }
        return length;
    }

    protected void write(Closeable current, byte[] data) throws IOException {
        ((Socket) current).getOutputStream().write(data);
    }

    @Override
    protected void onConnected(final Closeable opened) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                long lastReceiveTime = System.currentTimeMillis();
                try {
                    while (link == opened) {
                        int length;
                        try {
                            length = receive(opened, buffer);
                        } catch (SocketTimeoutException e) {
                            if (receiveTimeout > 0 && System.currentTimeMillis() - lastReceiveTime >= receiveTimeout) {
                                throw e;
                            }
                            continue;
                        }
                        lastReceiveTime = System.currentTimeMillis();
                        OnReceiveCallback callback = onReceiveCallback;
                        if (callback != null) {
                            callback.onReceive(Arrays.copyOf(buffer, length));
                        }
                    }
                } catch (IOException e) {
                    log("receive ended: " + e);
                    lost(opened);
                }
            }
        }, "RxTxReceive").start();
    }

    public interface OnReceiveCallback {
        void onReceive(byte[] bytes);
    }
}
