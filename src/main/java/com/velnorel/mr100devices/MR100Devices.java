package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.base.Devices;
import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.deviceshub.base.VideoCommunicator;

/** The MR100 module: TCP commands and video, the serial pass-through over UDP. */
public class MR100Devices extends Devices {
    public static final int CMD_PORT = 18890;
    public static final int SERIAL_PORT = 18891;
    public static final int VIDEO_PORT = 18892;

    private final MR100RxTxCommunicatorByUDP rxTxCommunicator = new MR100RxTxCommunicatorByUDP(this);
    private final MR100CMDCommunicator cmdCommunicator = new MR100CMDCommunicator(this);
    private final MR100VideoCommunicator videoCommunicator = new MR100VideoCommunicator(this);

    public MR100Devices(String host) {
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

    /** The module has no parameters of its own, and those of another scheme ("fh://") are not for it. */
    @Override
    public void updateParams(String params) {
    }
}
