/*
 * The FH module's video channel: the base video communicator bound to FHDevices.VIDEO_PORT.
 */
package com.velnorel.fhdevices;

import com.velnorel.deviceshub.base.VideoCommunicator;

public class FHVideoCommunicator extends VideoCommunicator {

    public FHVideoCommunicator(FHDevices devices) {
        super(devices);
        port = FHDevices.VIDEO_PORT;
    }
}
