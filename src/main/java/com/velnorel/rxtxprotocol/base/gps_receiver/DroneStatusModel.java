package com.velnorel.rxtxprotocol.base.gps_receiver;

/**
 * The drone's state as its flight controller reports it. A field that a protocol does not report
 * keeps its default; the sensor-init and compass-calibration fields start at their OK value (1).
 */
public class DroneStatusModel {
    public enum FlyStateType {
        Locked, UnlockedNotTakeOff, UnlockedAndTakeOff, locked_rotor
    }

    public enum FlyModeType {
        Stabilize, FlyBack, RouteFlight, FollowMe, Surround, SpiralUp
    }

    /** 1: GPS mode; 0 (BL: 2): attitude mode, no GPS hold */
    public int gpsMode;
    /** m */
    public double altitude;
    /** m from the home point */
    public double homeDistance;
    /** m/s */
    public double speedH, speedV;
    /** V (HY, DFS) */
    public double batteryVoltage;
    /** % (BL, F200) */
    public int batteryLevel;
    public int satelliteNum;
    /** HY: the remote's fast-mode switch; 3 asks for return */
    public int rcFastMode;
    /** 0 none, 1 low power, 2 landing power */
    public int lowPowerWarning;
    /** DFS: the remote's signal, % */
    public double remoteRssi;
    public double droneLat, droneLng;
    /** degrees (HY: counted the other way) */
    public double yawAngle, rollAngle, pitchAngle;
    /** 0: that axis still needs calibration */
    public int compassCalibrationX = 1, compassCalibrationY = 1;
    public FlyStateType flyState;
    public boolean gpsFine;
    /** nonzero: the flight controller asks for a compass calibration */
    public int reqCalibraCompass;
    /** 0 none, 1 climbing, 2 going home, 5 landing */
    public int flyBackStatus;
    public FlyModeType flyMode;
    /** 0: that sensor is missing */
    public int insInitOk = 1, baroInitOk = 1, magInitOk = 1, gpsInitOk = 1, flowInitOk = 1;
    public int temperatureWarning;
    /** BL: positioning quality in %; the others: accuracy in m */
    public double accuracy;
    /** HY */
    public double magInterference;
    /** DFS: course over ground, degrees */
    public double gpsHead;
    /** DFS: the sticks are in use */
    public boolean isUserCtr;
    public TestInfo testInfo = new TestInfo();

    public static class TestInfo {
        public int gpsNum;
        public float GpsQuality;
        public double AirplaneLon, AirplaneLat;
        public float batVal;
        public float baro_alt;
        public int roll, pitch, yaw;
        public int GpsFine;
        public int InsInitOk = 1, BaroInitOk = 1, FlowInitOk = 1, GpsInitOk = 1, MagInitOk = 1;
        public int gyro_x, gyro_y, gyro_z;
        public int acc_x, acc_y, acc_z;
        public int mag_x, mag_y, mag_z;
        public int current1, current2;
        public int temperature;
    }
}
