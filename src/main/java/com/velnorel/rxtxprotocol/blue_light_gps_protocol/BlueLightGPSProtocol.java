package com.velnorel.rxtxprotocol.blue_light_gps_protocol;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

/**
 * BlueLight: 0x68 frames at 19200 baud. Reports a battery percentage, the positioning quality in %
 * as accuracy, gpsMode 2 without GPS, and its test info only when asked. The home distance comes in
 * tens of metres (the distance interpolation turns it into metres).
 */
public class BlueLightGPSProtocol extends RxTxProtocol {
    private volatile Interpolation distanceInterpolation;
    private volatile Interpolation altitudeInterpolation;

    public BlueLightGPSProtocol(RxTxCommunicator communicator) {
        super(communicator, new Format());
    }

    public static class Format extends FrameFormat {
        public Format() {
            super(0x68, 19200, 9, false);
        }

        @Override
        public void control(Fields f, Control c) {
            super.control(f, c);
            c.recordMode = f.i(c.recordMode, 1);
        }

        @Override
        public void status(Fields f, DroneStatusModel m) {
            super.status(f, m);
            m.batteryLevel = f.i(m.batteryLevel, 1);
        }
    }

    /** How the drone's record button acts (sent with the control state). */
    public synchronized void setRecordMode(int recordMode) {
        control.recordMode = recordMode;
    }

    public void setDroneAlreadyStartRecord(boolean recording) {
        mode(FrameFormat.Control.DRONE_RECORDING, recording);
    }

    public void setDistanceInterpolation(Interpolation interpolation) {
        distanceInterpolation = interpolation;
    }

    public void setAltitudeInterpolation(Interpolation interpolation) {
        altitudeInterpolation = interpolation;
    }

    @Override
    protected void onStatus(DroneStatusModel model) {
        if (distanceInterpolation != null) {
            model.homeDistance = distanceInterpolation.onValue(model.homeDistance);
        }
        if (altitudeInterpolation != null) {
            model.altitude = altitudeInterpolation.onValue(model.altitude);
        }
    }
}
