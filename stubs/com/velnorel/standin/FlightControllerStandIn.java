/*
 * Stands in for the drone's flight controller, the device on the serial line behind the drone's
 * Wi-Fi module. It speaks the protocol that it is started with through the app's own frame layouts
 * (com.velnorel.rxtxprotocol...Format): answers that protocol's probe, takes the control and
 * waypoint frames, flies a simple model and sends its status every 150 ms.
 */
package com.velnorel.standin;

import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.rxtxprotocol.base.FrameFormat.Control;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel.FlyModeType;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel.FlyStateType;
import com.velnorel.rxtxprotocol.blue_light_gps_protocol.BlueLightGPSProtocol;
import com.velnorel.rxtxprotocol.dfs_gps_protocol.DFSGPSProtocol;
import com.velnorel.rxtxprotocol.f200_gps_protocol.F200GPSProtocol;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYBlueLightGPSProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class FlightControllerStandIn {
    private static final long PERIOD_MS = 150;
    private static final double DT = PERIOD_MS / 1000.0;
    /** Where it stands at power-on; the model works in metres north and east of it. */
    private static final double START_LAT = 22.5430;
    private static final double START_LNG = 113.9520;
    private static final double M_PER_DEGREE = 111320;
    private static final double TAKE_OFF_ALTITUDE = 1.5;
    private static final double RETURN_ALTITUDE = 10;

    private final FrameFormat format;
    private final boolean blueLight;
    private final boolean hy;
    private final Consumer<byte[]> output;
    private final FrameFormat.Reader reader;
    private ScheduledExecutorService timer;

    private Control control = new Control();
    private final List<FrameFormat.Waypoint> waypoints = new ArrayList<>();
    private DroneStatusModel status;

    private FlyStateType flyState = FlyStateType.Locked;
    private FlyModeType flyMode = FlyModeType.Stabilize;
    private double north, east, altitude, yaw, homeNorth, homeEast;
    private double vNorth, vEast, vUp;
    private boolean takingOff, landing;
    private int flyBackStatus;
    private double battery = 100;
    private int satellites;
    /** 0: calibrated; 1: X axis to turn; 2: Y axis to turn */
    private int compassStep;
    private int compassTicks;
    private boolean accCalibrated;
    private boolean testInfoAsked;
    private int waypointIndex;
    private double stayLeft = -1;
    private double centreNorth, centreEast, radius, angle;

    public FlightControllerStandIn(String protocolName, Consumer<byte[]> output) {
        this.output = output;
        switch (protocolName) {
            case "BlueLightGPSProtocol":
                format = new BlueLightGPSProtocol.Format();
                break;
            case "HYBlueLightGPSProtocol":
                format = new HYBlueLightGPSProtocol.Format();
                break;
            case "F200GPSProtocol":
                format = new F200GPSProtocol.Format();
                break;
            default:
                format = new DFSGPSProtocol.Format();
        }
        blueLight = format instanceof BlueLightGPSProtocol.Format;
        hy = format instanceof HYBlueLightGPSProtocol.Format;
        reader = new FrameFormat.Reader(format.sync);
    }

    public int baudRate() {
        return format.baudRate;
    }

    public synchronized void start() {
        stop();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "flight-controller");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleAtFixedRate(this::tick, 0, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
    }

    public synchronized void onSerial(byte[] data) {
        reader.feed(data, this::onFrame);
    }

    /** The last status it sent (null before the first): what it reports, in its protocol's units. */
    public synchronized DroneStatusModel status() {
        return status;
    }

    /** The last control state it received. */
    public synchronized Control control() {
        return control;
    }

    public synchronized List<FrameFormat.Waypoint> waypoints() {
        return new ArrayList<>(waypoints);
    }

    /** Puts in a battery charged to this percentage. */
    public synchronized void setBattery(double percent) {
        battery = percent;
    }

    private void onFrame(int addr, byte[] payload) {
        if (addr != FrameFormat.TO_DRONE || payload.length == 0) {
            return;
        }
        FrameFormat.Fields f = FrameFormat.Fields.reader(payload);
        switch (payload[0] & 0xFF) {
            case FrameFormat.BASE_INFO:
                if (payload.length == format.probeLength) {
                    FrameFormat.BaseInfo info = new FrameFormat.BaseInfo();
                    info.compassX = compassStep == 1 ? 0 : 1;
                    info.altitude = 120;
                    info.firmware = String.format("%-" + (format.probeLength - 4) + "s", "V1.00");
                    FrameFormat.Fields w = FrameFormat.Fields.writer(FrameFormat.BASE_INFO);
                    FrameFormat.baseInfo(w, info);
                    output.accept(format.frame(FrameFormat.FROM_DRONE, w.payload()));
                }
                break;
            case FrameFormat.WAYPOINT:
                FrameFormat.Waypoint waypoint = new FrameFormat.Waypoint();
                FrameFormat.waypoint(f, waypoint);
                if (waypoint.index == 0) {
                    waypoints.clear();
                }
                waypoints.add(waypoint);
                break;
            case FrameFormat.CONTROL:
                Control c = new Control();
                format.control(f, c);
                apply(c);
                control = c;
                break;
        }
    }

    /** Commands act on their rise; a change of the modes picks the flight mode. */
    private void apply(Control c) {
        int rose = c.commands & ~control.commands;
        boolean flying = flyState == FlyStateType.UnlockedAndTakeOff;
        if ((rose & Control.EMERGENCY_STOP) != 0) {
            land();
            return;
        }
        if ((rose & Control.UNLOCK) != 0 && flyState == FlyStateType.Locked) {
            flyState = FlyStateType.UnlockedNotTakeOff;
        }
        if ((rose & Control.TAKE_OFF) != 0 && flyState == FlyStateType.UnlockedNotTakeOff) {
            flyState = FlyStateType.UnlockedAndTakeOff;
            takingOff = true;
            homeNorth = north;
            homeEast = east;
        }
        if ((rose & Control.LANDING) != 0 && flying) {
            landing = true;
            flyBackStatus = 5;
        }
        if ((rose & Control.FLYBACK) != 0 && flying) {
            flyMode = FlyModeType.FlyBack;
            flyBackStatus = 1;
        }
        if ((rose & Control.CALIBRATION) != 0 && !flying) {
            accCalibrated = true;
        }
        if ((rose & Control.COMPASS_CALIBRATION) != 0 && !flying) {
            compassStep = 1;
            compassTicks = 0;
        }
        testInfoAsked = (c.commands & (Control.TEST_INFO | Control.SENSOR_INFO)) != 0;

        int modesRose = c.modes & ~control.modes;
        int flightModes = Control.SPIRAL_UP | Control.AROUND | Control.FOLLOW_ME | Control.WAYPOINT;
        if (c.modes == control.modes || !flying) {
            return;
        }
        if ((modesRose & Control.NORMAL) != 0) {
            flyMode = FlyModeType.Stabilize;
            flyBackStatus = 0;
            landing = false;
            return;
        }
        if ((c.modes & Control.NORMAL) != 0) {
            return;
        }
        int pick = (modesRose & flightModes) != 0 ? modesRose : c.modes;
        if ((pick & (Control.SPIRAL_UP | Control.AROUND)) != 0) {
            flyMode = (pick & Control.SPIRAL_UP) != 0 ? FlyModeType.SpiralUp : FlyModeType.Surround;
            // around the point the app gives, else around the home point (spiral: where it is)
            centreNorth = flyMode == FlyModeType.SpiralUp ? north : c.targetLat != 0 ? north(c.targetLat) : homeNorth;
            centreEast = flyMode == FlyModeType.SpiralUp ? east : c.targetLat != 0 ? east(c.targetLng) : homeEast;
            radius = flyMode == FlyModeType.SpiralUp ? 0 : Math.max(5, Math.hypot(north - centreNorth, east - centreEast));
            angle = Math.atan2(east - centreEast, north - centreNorth);
        } else if ((pick & Control.FOLLOW_ME) != 0) {
            flyMode = FlyModeType.FollowMe;
        } else if ((pick & Control.WAYPOINT) != 0 && !waypoints.isEmpty()) {
            flyMode = FlyModeType.RouteFlight;
            waypointIndex = 0;
            stayLeft = -1;
        }
    }

    private void land() {
        flyState = FlyStateType.Locked;
        flyMode = FlyModeType.Stabilize;
        flyBackStatus = 0;
        landing = false;
        takingOff = false;
        altitude = 0;
    }

    private synchronized void tick() {
        satellites = Math.min(12, satellites + 1);
        if (compassStep > 0 && ++compassTicks >= 7) {
            compassTicks = 0;
            compassStep = (compassStep + 1) % 3;
        }
        double lastNorth = north, lastEast = east, lastAltitude = altitude;
        if (flyState == FlyStateType.UnlockedAndTakeOff) {
            fly();
            battery = Math.max(0, battery - 0.3 * DT);
            if (battery <= 10 && !landing) { // landing power
                landing = true;
                flyBackStatus = 5;
            }
        }
        vNorth = (north - lastNorth) / DT;
        vEast = (east - lastEast) / DT;
        vUp = (altitude - lastAltitude) / DT;

        status = report();
        FrameFormat.Fields w = FrameFormat.Fields.writer(FrameFormat.STATUS);
        format.status(w, status);
        output.accept(format.frame(FrameFormat.FROM_DRONE, w.payload()));
        if (format.testInfoWithStatus || testInfoAsked) {
            w = FrameFormat.Fields.writer(FrameFormat.TEST_INFO);
            FrameFormat.testInfo(w, status.testInfo);
            output.accept(format.frame(FrameFormat.FROM_DRONE, w.payload()));
        }
    }

    private void fly() {
        Control c = control;
        if (takingOff) {
            takingOff = !climbTo(TAKE_OFF_ALTITUDE, 1);
            return;
        }
        if (landing) {
            if (climbTo(0, 1)) {
                land();
            }
            return;
        }
        switch (flyMode) {
            case FlyBack:
                if (flyBackStatus == 1 && climbTo(Math.max(altitude, RETURN_ALTITUDE), 3)) {
                    flyBackStatus = 2;
                } else if (flyBackStatus == 2 && moveTo(homeNorth, homeEast, 5)) {
                    flyBackStatus = 5;
                    landing = true;
                }
                break;
            case RouteFlight:
                FrameFormat.Waypoint w = waypoints.get(waypointIndex);
                boolean there = moveTo(north(w.lat), east(w.lng), Math.max(w.speed, 1));
                if (climbTo(w.altitude, 2) && there) {
                    stayLeft = stayLeft < 0 ? w.stayTime : stayLeft - DT;
                    if (stayLeft <= 0) {
                        stayLeft = -1;
                        if (++waypointIndex == waypoints.size()) {
                            flyMode = FlyModeType.Stabilize;
                        }
                    }
                }
                break;
            case Surround:
            case SpiralUp:
                if (c.targetLat != 0) {
                    centreNorth = north(c.targetLat);
                    centreEast = east(c.targetLng);
                }
                if (c.targetRadius > 0) {
                    radius = c.targetRadius;
                }
                if (flyMode == FlyModeType.SpiralUp) {
                    radius = Math.min(10, radius + 0.5 * DT);
                    altitude += DT;
                }
                angle += (c.targetSpeed > 0 ? c.targetSpeed : 2) * DT / Math.max(radius, 1);
                north = centreNorth + radius * Math.cos(angle);
                east = centreEast + radius * Math.sin(angle);
                yaw = heading(centreNorth - north, centreEast - east);
                break;
            case FollowMe:
                if (c.targetLat != 0 && Math.hypot(north(c.targetLat) - north, east(c.targetLng) - east) > 3) {
                    moveTo(north(c.targetLat), east(c.targetLng), 5);
                }
                break;
            default:
                // the sticks (-100..100): 10 m/s forward and sideways, 3 m/s up, 90 degrees/s turn
                yaw = (yaw + c.yaw / 100 * 90 * DT + 360) % 360;
                double forward = c.pitch / 100 * 10, right = c.roll / 100 * 10, r = Math.toRadians(yaw);
                north += (forward * Math.cos(r) - right * Math.sin(r)) * DT;
                east += (forward * Math.sin(r) + right * Math.cos(r)) * DT;
                altitude = Math.max(0, altitude + c.accelerator / 100 * 3 * DT);
        }
    }

    private boolean moveTo(double toNorth, double toEast, double speed) {
        double dn = toNorth - north, de = toEast - east, d = Math.hypot(dn, de), step = speed * DT;
        if (d <= step) {
            north = toNorth;
            east = toEast;
            return true;
        }
        north += dn / d * step;
        east += de / d * step;
        yaw = heading(dn, de);
        return false;
    }

    private boolean climbTo(double toAltitude, double speed) {
        double d = toAltitude - altitude, step = speed * DT;
        altitude = Math.abs(d) <= step ? toAltitude : altitude + Math.signum(d) * step;
        return altitude == toAltitude;
    }

    private static double heading(double dn, double de) {
        return (Math.toDegrees(Math.atan2(de, dn)) + 360) % 360;
    }

    private static double north(double lat) {
        return (lat - START_LAT) * M_PER_DEGREE;
    }

    private static double east(double lng) {
        return (lng - START_LNG) * M_PER_DEGREE * Math.cos(Math.toRadians(START_LAT));
    }

    private DroneStatusModel report() {
        DroneStatusModel m = new DroneStatusModel();
        Control c = control;
        boolean gpsFine = satellites >= 6;
        boolean inAir = flyState == FlyStateType.UnlockedAndTakeOff;
        double distance = Math.hypot(north - homeNorth, east - homeEast);
        m.droneLat = gpsFine ? START_LAT + north / M_PER_DEGREE : 0;
        m.droneLng = gpsFine ? START_LNG + east / (M_PER_DEGREE * Math.cos(Math.toRadians(START_LAT))) : 0;
        m.altitude = altitude;
        m.homeDistance = blueLight ? distance / 10 : distance;
        m.speedH = Math.hypot(vNorth, vEast);
        m.speedV = vUp;
        m.yawAngle = hy ? (360 - yaw) % 360 : yaw;
        m.rollAngle = inAir ? c.roll / 4 : 0;
        m.pitchAngle = inAir ? -c.pitch / 4 : 0;
        m.satelliteNum = satellites;
        m.gpsFine = gpsFine;
        m.gpsMode = gpsFine ? 1 : blueLight ? 2 : 0;
        m.accuracy = blueLight ? Math.min(100, satellites * 8) : 20.0 / Math.max(1, satellites);
        m.flyState = flyState;
        m.flyMode = flyMode;
        m.flyBackStatus = flyBackStatus;
        m.lowPowerWarning = battery <= 10 ? 2 : battery <= 20 ? 1 : 0;
        m.compassCalibrationX = compassStep == 1 ? 0 : 1;
        m.compassCalibrationY = compassStep == 0 ? 1 : 0;
        m.batteryLevel = (int) battery;
        m.batteryVoltage = 7.0 + 1.4 * battery / 100;
        m.remoteRssi = Math.max(0, 100 - (int) (distance / 5));
        m.magInterference = compassStep == 0 ? 5 : 40;
        m.gpsHead = heading(vNorth, vEast);
        m.isUserCtr = c.roll != 0 || c.pitch != 0 || c.yaw != 0 || c.accelerator != 0;

        DroneStatusModel.TestInfo t = m.testInfo;
        t.gpsNum = satellites;
        t.GpsQuality = (float) m.accuracy;
        t.AirplaneLat = m.droneLat;
        t.AirplaneLon = m.droneLng;
        t.batVal = (float) m.batteryVoltage;
        t.baro_alt = (float) altitude;
        t.roll = (int) m.rollAngle;
        t.pitch = (int) m.pitchAngle;
        t.yaw = (int) yaw;
        t.GpsFine = gpsFine ? 1 : 0;
        t.gyro_z = inAir ? (int) (c.yaw * 0.9) : 0;
        t.acc_x = accCalibrated ? 0 : 12;
        t.acc_y = accCalibrated ? 0 : -9;
        t.acc_z = 1000;
        t.mag_x = (int) (300 * Math.cos(Math.toRadians(yaw)));
        t.mag_y = (int) (-300 * Math.sin(Math.toRadians(yaw)));
        t.mag_z = -400;
        t.current1 = (int) battery;
        t.current2 = (int) battery;
        t.temperature = 35;
        return m;
    }
}
