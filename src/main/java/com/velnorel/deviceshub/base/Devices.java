package com.velnorel.deviceshub.base;

/**
 * One drone module and its three links: the flight controller's serial pass-through (RxTx), the
 * commands (CMD) and the video. The object stays usable after close(): its links connect again.
 */
public abstract class Devices {
    /** The module's address (DevicesUtil's setting, else the module's own address). */
    public final String host;

    protected Devices(String host) {
        this.host = host;
    }

    public abstract RxTxCommunicator getRxTxCommunicator();

    public abstract CMDCommunicator getCMDCommunicator();

    public abstract VideoCommunicator getVideoCommunicator();

    /** Parameters are written "scheme://key=value"; a module takes those of its own scheme only. */
    public abstract void updateParams(String params);

    public void close() {
        getRxTxCommunicator().disconnect();
        getCMDCommunicator().disconnect();
        getVideoCommunicator().disconnect();
    }

    /** How many times the command channel logs in. */
    protected int loginTimes() {
        return 1;
    }

    /** The text that the module answers a login with. */
    protected void onLogin(String text) {
    }

    protected boolean isLogOpen() {
        return false;
    }
}
