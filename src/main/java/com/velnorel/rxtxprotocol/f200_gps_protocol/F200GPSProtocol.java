package com.velnorel.rxtxprotocol.f200_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

/**
 * F200: 0xFE frames at 115200 baud; reports a battery percentage and sends its test info with each
 * status.
 */
public class F200GPSProtocol extends RxTxProtocol {
    public F200GPSProtocol(RxTxCommunicator communicator) {
        super(communicator, new Format());
    }

    public static class Format extends FrameFormat {
        public Format() {
            super(0xFE, 115200, 9, true);
        }

        @Override
        public void status(Fields f, DroneStatusModel m) {
            super.status(f, m);
            m.batteryLevel = f.i(m.batteryLevel, 1);
        }
    }
}
