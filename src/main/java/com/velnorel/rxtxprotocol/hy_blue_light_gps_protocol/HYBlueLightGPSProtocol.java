package com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

/**
 * HY BlueLight: 0x68 frames (a longer probe than BlueLight's) at 115200 baud. Reports the battery
 * voltage, the yaw counted the other way, the remote's fast-mode switch (3: return asked) and the
 * magnetic interference. It has no test-info frame: each status also goes out as test info.
 */
public class HYBlueLightGPSProtocol extends RxTxProtocol {
    public HYBlueLightGPSProtocol(RxTxCommunicator communicator) {
        super(communicator, new Format());
    }

    public static class Format extends FrameFormat {
        public Format() {
            super(0x68, 115200, 13, false);
        }

        @Override
        public void status(Fields f, DroneStatusModel m) {
            super.status(f, m);
            m.batteryVoltage = f.fix(m.batteryVoltage, 2, 100);
            m.rcFastMode = f.i(m.rcFastMode, 1);
            m.magInterference = f.fix(m.magInterference, 2, 10);
        }
    }

    @Override
    protected void onStatus(DroneStatusModel model) {
        DroneMsgCallback callback = this.callback;
        if (callback != null) {
            callback.droneTestInfoUpdate(model);
        }
    }
}
