/*
 * Reads the MR100 video stream on its video port. When a frame read times out, it writes "REBOOT"
 * to the same socket to restart the module's video.
 */
package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.VideoCommunicator;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

/** When frames stop, the module's video is restarted with "REBOOT". */
public class MR100VideoCommunicator extends VideoCommunicator {
    private volatile long lastSendRebootCmdTime;

    public MR100VideoCommunicator(MR100Devices devices) {
        super(devices);
        port = MR100Devices.VIDEO_PORT;
    }

    public long getLastSendRebootCmdTime() {
        return lastSendRebootCmdTime;
    }

    @Override
    protected void onReadFrameTimeOut(Closeable current) {
        try {
            ((Socket) current).getOutputStream().write("REBOOT\n".getBytes());
            // Stamped only after the write succeeds, so the getter reports the last restart
            // request that actually went out.
            lastSendRebootCmdTime = System.currentTimeMillis();
        } catch (IOException e) {
            lost(current);
        }
    }
}
