package com.velnorel.fhdevices;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;

/** The FH Wi-Fi module: TCP channels, serial pass-through at a baud rate that the app sets. */
public class FHDevices extends Devices {
    public static final int CMD_PORT = 18880;
    public static final int SERIAL_PORT = 18881;
    public static final int VIDEO_PORT = 18882;

    /** Logs the links' events. */
    public static boolean OPEN_LOG;
    /** Logs the command channel in twice. */
    public static boolean LOGIN_TWICE;

    /** The firmware flag (a date first) that the module answers the login with; "" until then. */
    public String firmwareFlag = "";

    private final FHRxTxCommunicator rxTxCommunicator = new FHRxTxCommunicator(this);
    private final FHCMDCommunicator cmdCommunicator = new FHCMDCommunicator(this);
    private final FHVideoCommunicator videoCommunicator = new FHVideoCommunicator(this);

    public FHDevices(String host) {
        super(host);
    }

    @Override
    public RxTxCommunicator getRxTxCommunicator() {
        return rxTxCommunicator;
    }

    @Override
    public CMDCommunicator getCMDCommunicator() {
        return cmdCommunicator;
    }

    @Override
    public VideoCommunicator getVideoCommunicator() {
        return videoCommunicator;
    }

    @Override
    public void updateParams(String params) {
        if (params.startsWith("fh://baudRate=")) {
            rxTxCommunicator.setBaudRate(Integer.parseInt(params.substring("fh://baudRate=".length())));
        }
    }

    @Override
    protected int loginTimes() {
        return LOGIN_TWICE ? 2 : 1;
    }

    @Override
    protected void onLogin(String text) {
        firmwareFlag = text;
    }

    @Override
    protected boolean isLogOpen() {
        return OPEN_LOG;
    }
}
