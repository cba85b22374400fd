/*
 * Keeps the firmware version from the MR100 module's reply to the MAC query, received over its
 * command port.
 */
package com.velnorel.mr100devices;

import com.velnorel.deviceshub.base.CMDCommunicator;

/** The module answers the MAC query "MAC 0 mac version". */
public class MR100CMDCommunicator extends CMDCommunicator {
    public volatile String firmwareVersion;

    public MR100CMDCommunicator(MR100Devices devices) {
        super(devices);
        port = MR100Devices.CMD_PORT;
    }

    @Override
    protected void onReply(String[] reply) {
        // Only a MAC reply with at least four tokens counts, and the fourth token is taken as the
        // version.
        if (reply[0].equals("MAC") && reply.length > 3) {
            firmwareVersion = reply[3];
        }
    }
}
