package com.velnorel.fhdevices;

import com.velnorel.deviceshub.base.CMDCommunicator;
import com.velnorel.deviceshub.interfaces.Cancelable;

public class FHCMDCommunicator extends CMDCommunicator {

    public FHCMDCommunicator(FHDevices devices) {
        super(devices);
        port = FHDevices.CMD_PORT;
    }

    /** takePhoto: the camera takes a new photo, else the module sends its last one. */
    public Cancelable sendReceiveRemotePhotoCMD(boolean takePhoto) {
        return execute(false, 5, null, "PHOTO " + (takePhoto ? 1 : 0));
    }
}
