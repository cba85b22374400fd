package com.velnorel.deviceshub.base;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The video channel: after "LOGIN quality" the module streams frames, each a 4-byte big-endian
 * length and one JPEG picture. A drop is followed by reconnection within the reconnection count.
 */
public abstract class VideoCommunicator extends Communicator {
    private volatile int videoDefaultQuality = 2;
    private volatile int readFrameTimeOut = 3000;
    private volatile DataInputStream frames;

    protected VideoCommunicator(Devices devices) {
        super(devices);
        setAutoReconnect(true, 1);
    }

    /** 1 high, 2 standard: asked for at each connection. */
    public void setVideoDefaultQuality(int videoDefaultQuality) {
        this.videoDefaultQuality = videoDefaultQuality;
    }

    public void setReadFrameTimeOut(int readFrameTimeOut) {
        this.readFrameTimeOut = readFrameTimeOut;
    }

    @Override
    protected Closeable open() throws IOException {
        Socket socket = openSocket("LOGIN " + videoDefaultQuality, 1);
        socket.setSoTimeout(readFrameTimeOut);
        frames = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        return socket;
    }

    /**
     * Blocks until the next whole frame and returns it; null when none came within the read
     * time-out or the link is down.
     */
    public byte[] readFrame() {
        long end = System.currentTimeMillis() + readFrameTimeOut;
        Closeable current;
        try {
            while ((current = link) == null) {
                if (System.currentTimeMillis() >= end) {
                    return null;
                }
                Thread.sleep(50);
            }
        } catch (InterruptedException e) {
            return null;
        }
        try {
            DataInputStream input = frames;
            byte[] frame = new byte[input.readInt()];
            input.readFully(frame);
            return frame;
        } catch (SocketTimeoutException e) {
            onReadFrameTimeOut(current);
        } catch (IOException e) {
            lost(current);
        }
        return null;
    }

    /** No frame came within the read time-out on a live link. */
    protected void onReadFrameTimeOut(Closeable current) {
    }
}
