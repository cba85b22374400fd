package com.velnorel.deviceshub.base;

import android.util.Log;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * What the three links share: the socket to the module, its login, and the reconnection rules.
 * connect() keeps the link in a background thread: a failed attempt or a drop is followed by
 * another attempt while the reconnection count allows it (-1 for no limit), a drop only while
 * auto reconnection is on. The count starts again at each connection.
 * Every TCP channel starts with "LOGIN [param]\n", answered "LOGIN code text\n" (code 0 = ok).
 */
public abstract class Communicator {
    private static final String TAG = "Communicator";

    protected final Devices devices;
    /** The module's port for this channel. */
    protected int port;
    /** The live socket, null while the link is down. */
    protected volatile Closeable link;
    private volatile int shouldReconnectTimes = 0;
    private volatile boolean autoReconnect;
    private volatile int reconnectInterval = 1;
    private volatile Thread keeper;

    protected Communicator(Devices devices) {
        this.devices = devices;
    }

    public void setShouldReconnectTimes(int shouldReconnectTimes) {
        this.shouldReconnectTimes = shouldReconnectTimes;
    }

    /** intervalSeconds: the wait before each new attempt. */
    public void setAutoReconnect(boolean enable, int intervalSeconds) {
        autoReconnect = enable;
        reconnectInterval = intervalSeconds;
    }

    /** Starts keeping the link afresh (the count too); an earlier keeper gives way. */
    public synchronized void connect() {
        if (keeper != null) {
            keeper.interrupt();
        }
        keeper = new Thread(new Runnable() {
            @Override
            public void run() {
                keep();
            }
        }, getClass().getSimpleName());
        keeper.start();
    }

    public void disconnect() {
        synchronized (this) {
            if (keeper != null) {
                keeper.interrupt();
                keeper = null;
            }
        }
        disconnectInternal();
    }

    private void keep() {
        int left = shouldReconnectTimes;
        boolean attempted = false;
        boolean wasConnected = false;
        try {
            while (keeper == Thread.currentThread()) {
                if (isConnected()) {
                    wasConnected = true;
                    left = shouldReconnectTimes;
                    Thread.sleep(100);
                    continue;
                }
                if (attempted) {
                    if (left == 0 || wasConnected && !autoReconnect) {
                        break;
                    }
                    if (left > 0) {
                        left--;
                    }
                    Thread.sleep(reconnectInterval * 1000L);
                }
                attempted = true;
                wasConnected = false;
                connectInternal();
            }
        } catch (InterruptedException ignored) {
        }
        synchronized (this) {
            if (keeper == Thread.currentThread()) {
                keeper = null;
            }
        }
    }

    public boolean isConnected() {
        return link != null;
    }

    public int connectInternal() {
        if (isConnected()) {
            return 0;
        }
        Closeable opened;
        try {
            opened = open();
        } catch (IOException e) {
            log("connect failed: " + e);
            return -1;
        }
        synchronized (this) {
            if (link != null) {
                closeQuietly(opened);
                return 0;
            }
            link = opened;
        }
        log("connected");
        onConnected(opened);
        return 0;
    }

    public synchronized int disconnectInternal() {
        if (link != null) {
            closeQuietly(link);
            link = null;
            log("disconnected");
        }
        return 0;
    }

    /** Opens the link (socket and login). */
    protected abstract Closeable open() throws IOException;

    /** Called once the link is up, e.g. to start its reader. */
    protected void onConnected(Closeable opened) {
    }

    /** The link ended under its reader: closes it unless a newer one took its place. */
    protected synchronized void lost(Closeable which) {
        if (link == which) {
            disconnectInternal();
        }
    }

    protected Socket openSocket(String login, int loginTimes) throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(devices.host, port), 1500);
            socket.setSoTimeout(3000);
            socket.setTcpNoDelay(true);
            for (int i = 0; i < loginTimes; i++) {
                socket.getOutputStream().write((login + "\n").getBytes());
                String[] reply = readLine(socket.getInputStream()).split(" ", 3);
                if (!reply[1].equals("0")) {
                    throw new IOException("login refused: " + reply[1]);
                }
                devices.onLogin(reply.length > 2 ? reply[2] : "");
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    protected static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        return line.toString();
    }

    protected static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    protected void log(String msg) {
        if (devices.isLogOpen()) {
            Log.i(TAG, getClass().getSimpleName() + " " + devices.host + ": " + msg);
        }
    }
}
