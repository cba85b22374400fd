package com.velnorel.rxtxprotocol.dfs_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

/**
 * DFS: 0xA5 frames at 115200 baud. The flight controller streams its status and test info unasked
 * (there is no probe); reports the battery voltage, the remote's signal, the GPS course and whether
 * the sticks are in use.
 */
public class DFSGPSProtocol extends RxTxProtocol {
    public DFSGPSProtocol(RxTxCommunicator communicator) {
        super(communicator, new Format());
    }

    public static class Format extends FrameFormat {
        public Format() {
            super(0xA5, 115200, 0, true);
        }

        @Override
        public void status(Fields f, DroneStatusModel m) {
            super.status(f, m);
            m.batteryVoltage = f.fix(m.batteryVoltage, 2, 100);
            m.remoteRssi = f.fix(m.remoteRssi, 1, 1);
            m.gpsHead = f.fix(m.gpsHead, 2, 10);
            m.isUserCtr = f.flag(m.isUserCtr);
        }
    }
}
