package com.velnorel.rxtxprotocol.base;

import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

import java.util.Arrays;

/**
 * The frame shared by the flight-controller protocols, and the payload layouts. A frame is
 * [sync][addr][len][payload: cmd + fields][XOR of addr..payload], the 0x68 frame that
 * RxTxProtocolRecognizer builds; the protocols differ in the sync byte and in their layouts.
 * Every layout is written once and runs both ways: a writing Fields stores the values it is given,
 * a reading Fields returns the values it reads. No Android class is used here (the stand-in
 * flight controller shares it).
 */
public abstract class FrameFormat {
    public static final int TO_DRONE = 0x01;
    public static final int FROM_DRONE = 0x02;

    public static final int CONTROL = 0x01;
    public static final int WAYPOINT = 0x02;
    public static final int BASE_INFO = 0x80;
    public static final int STATUS = 0x81;
    public static final int TEST_INFO = 0x82;
    public static final int EVENT = 0x83;

    public static final int EVENT_TAKE_PHOTO = 1;
    public static final int EVENT_RECORD_START = 2;
    public static final int EVENT_RECORD_STOP = 3;

    public final int sync;
    public final int baudRate;
    /** Payload length of the base-info request (the probe) and of its reply; 0: no probe. */
    public final int probeLength;
    /** The flight controller sends its test info with every status, unasked. */
    public final boolean testInfoWithStatus;

    protected FrameFormat(int sync, int baudRate, int probeLength, boolean testInfoWithStatus) {
        this.sync = sync;
        this.baudRate = baudRate;
        this.probeLength = probeLength;
        this.testInfoWithStatus = testInfoWithStatus;
    }

    public byte[] frame(int addr, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) sync;
        frame[1] = (byte) addr;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = xor(frame, 1, frame.length - 2);
        return frame;
    }

    public static byte xor(byte[] bytes, int start, int end) {
        byte check = 0;
        for (int i = start; i <= end; ++i) {
            check ^= bytes[i];
        }
        return check;
    }

    /** The base-info request: command, sub-command, module info and module id (all 0x80), then zeros. */
    public byte[] probe() {
        byte[] payload = new byte[probeLength];
        Arrays.fill(payload, 0, 4, (byte) 0x80);
        return frame(TO_DRONE, payload);
    }

    public void control(Fields f, Control c) {
        c.roll = (float) f.fix(c.roll, 2, 10);
        c.pitch = (float) f.fix(c.pitch, 2, 10);
        c.yaw = (float) f.fix(c.yaw, 2, 10);
        c.accelerator = (float) f.fix(c.accelerator, 2, 10);
        c.commands = f.i(c.commands, 2);
        c.modes = f.i(c.modes, 2);
        c.targetLat = f.fix(c.targetLat, 4, 1e7);
        c.targetLng = f.fix(c.targetLng, 4, 1e7);
        c.targetAltitude = f.fix(c.targetAltitude, 2, 10);
        c.targetSpeed = f.fix(c.targetSpeed, 2, 10);
        c.targetRadius = f.i(c.targetRadius, 2);
    }

    public void status(Fields f, DroneStatusModel m) {
        m.droneLat = f.fix(m.droneLat, 4, 1e7);
        m.droneLng = f.fix(m.droneLng, 4, 1e7);
        m.altitude = f.fix(m.altitude, 2, 10);
        m.homeDistance = f.fix(m.homeDistance, 4, 100);
        m.speedH = f.fix(m.speedH, 2, 100);
        m.speedV = f.fix(m.speedV, 2, 100);
        m.yawAngle = f.fix(m.yawAngle, 2, 10);
        m.rollAngle = f.fix(m.rollAngle, 2, 10);
        m.pitchAngle = f.fix(m.pitchAngle, 2, 10);
        m.satelliteNum = f.i(m.satelliteNum, 1);
        m.gpsFine = f.flag(m.gpsFine);
        m.gpsMode = f.i(m.gpsMode, 1);
        m.accuracy = f.fix(m.accuracy, 2, 100);
        m.flyState = f.e(m.flyState, DroneStatusModel.FlyStateType.values());
        m.flyMode = f.e(m.flyMode, DroneStatusModel.FlyModeType.values());
        m.flyBackStatus = f.i(m.flyBackStatus, 1);
        m.lowPowerWarning = f.i(m.lowPowerWarning, 1);
        m.compassCalibrationX = f.i(m.compassCalibrationX, 1);
        m.compassCalibrationY = f.i(m.compassCalibrationY, 1);
        m.reqCalibraCompass = f.i(m.reqCalibraCompass, 1);
        m.insInitOk = f.i(m.insInitOk, 1);
        m.baroInitOk = f.i(m.baroInitOk, 1);
        m.magInitOk = f.i(m.magInitOk, 1);
        m.gpsInitOk = f.i(m.gpsInitOk, 1);
        m.flowInitOk = f.i(m.flowInitOk, 1);
        m.temperatureWarning = f.i(m.temperatureWarning, 1);
    }

    public static void testInfo(Fields f, DroneStatusModel.TestInfo t) {
        t.gpsNum = f.i(t.gpsNum, 1);
        t.GpsQuality = (float) f.fix(t.GpsQuality, 2, 100);
        t.AirplaneLat = f.fix(t.AirplaneLat, 4, 1e7);
        t.AirplaneLon = f.fix(t.AirplaneLon, 4, 1e7);
        t.batVal = (float) f.fix(t.batVal, 2, 100);
        t.baro_alt = (float) f.fix(t.baro_alt, 2, 10);
        t.roll = f.i(t.roll, 2);
        t.pitch = f.i(t.pitch, 2);
        t.yaw = f.i(t.yaw, 2);
        t.GpsFine = f.i(t.GpsFine, 1);
        t.InsInitOk = f.i(t.InsInitOk, 1);
        t.BaroInitOk = f.i(t.BaroInitOk, 1);
        t.FlowInitOk = f.i(t.FlowInitOk, 1);
        t.GpsInitOk = f.i(t.GpsInitOk, 1);
        t.MagInitOk = f.i(t.MagInitOk, 1);
        t.gyro_x = f.i(t.gyro_x, 2);
        t.gyro_y = f.i(t.gyro_y, 2);
        t.gyro_z = f.i(t.gyro_z, 2);
        t.acc_x = f.i(t.acc_x, 2);
        t.acc_y = f.i(t.acc_y, 2);
        t.acc_z = f.i(t.acc_z, 2);
        t.mag_x = f.i(t.mag_x, 2);
        t.mag_y = f.i(t.mag_y, 2);
        t.mag_z = f.i(t.mag_z, 2);
        t.current1 = f.i(t.current1, 2);
        t.current2 = f.i(t.current2, 2);
        t.temperature = f.i(t.temperature, 1);
    }

    public static void waypoint(Fields f, Waypoint w) {
        w.index = f.i(w.index, 1);
        w.count = f.i(w.count, 1);
        w.lat = f.fix(w.lat, 4, 1e7);
        w.lng = f.fix(w.lng, 4, 1e7);
        w.altitude = f.fix(w.altitude, 2, 10);
        w.speed = f.fix(w.speed, 2, 10);
        w.stayTime = f.fix(w.stayTime, 2, 10);
    }

    /** The reply to the probe, as long as the probe: the firmware text fills the rest. */
    public static void baseInfo(Fields f, BaseInfo b) {
        b.compassX = f.i(b.compassX, 1);
        b.altitude = f.i(b.altitude, 2);
        b.firmware = f.text(b.firmware);
    }

    /** The control state that the app sends every period. */
    public static class Control {
        // commands: held for a few frames after each request; the flight controller acts on the rise
        public static final int UNLOCK = 1;
        public static final int TAKE_OFF = 1 << 1;
        public static final int LANDING = 1 << 2;
        public static final int FLYBACK = 1 << 3;
        public static final int EMERGENCY_STOP = 1 << 4;
        public static final int CALIBRATION = 1 << 5;
        public static final int COMPASS_CALIBRATION = 1 << 6;
        public static final int PHOTO_LIGHT = 1 << 7;
        public static final int TEST_INFO = 1 << 8;
        public static final int SENSOR_INFO = 1 << 9;
        // modes: held until changed
        public static final int NORMAL = 1;
        public static final int WAYPOINT = 1 << 1;
        public static final int AROUND = 1 << 2;
        public static final int FOLLOW_ME = 1 << 3;
        public static final int SPIRAL_UP = 1 << 4;
        public static final int AVOIDANCE = 1 << 5;
        public static final int ROCKER_OPEN = 1 << 6;
        public static final int RECORD_LIGHT = 1 << 7;
        public static final int DRONE_RECORDING = 1 << 8;

        public float roll, pitch, yaw, accelerator;
        public int commands;
        public int modes = NORMAL;
        public int recordMode;
        /** The follow-me location or the around point (lat 0: none). */
        public double targetLat, targetLng, targetAltitude, targetSpeed;
        public int targetRadius;
    }

    public static class Waypoint {
        public int index, count;
        public double lat, lng, altitude, speed;
        /** seconds */
        public double stayTime;
    }

    public static class BaseInfo {
        public String firmware;
        public int compassX;
        /** altitude limit, m */
        public int altitude;
    }

    /** Reads or writes a payload's fields (big-endian, signed) after its command byte. */
    public static final class Fields {
        private final byte[] data;
        private final boolean write;
        private int pos = 1;

        private Fields(byte[] data, boolean write) {
            this.data = data;
            this.write = write;
        }

        public static Fields reader(byte[] payload) {
            return new Fields(payload, false);
        }

        public static Fields writer(int cmd) {
            Fields f = new Fields(new byte[255], true);
            f.data[0] = (byte) cmd;
            return f;
        }

        public byte[] payload() {
            return Arrays.copyOf(data, pos);
        }

        public long num(long v, int size) {
            if (write) {
                for (int i = 0; i < size; ++i) {
                    data[pos + i] = (byte) (v >> (8 * (size - 1 - i)));
                }
            } else {
                v = 0;
                for (int i = 0; i < size; ++i) {
                    v = (v << 8) | (pos + i < data.length ? data[pos + i] & 0xFF : 0);
                }
                v = (v << (64 - 8 * size)) >> (64 - 8 * size);
            }
            pos += size;
            return v;
        }

        public int i(int v, int size) {
            return (int) num(v, size);
        }

        public double fix(double v, int size, double scale) {
            return num(Math.round(v * scale), size) / scale;
        }

        public boolean flag(boolean v) {
            return num(v ? 1 : 0, 1) != 0;
        }

        public <E extends Enum<E>> E e(E v, E[] values) {
            int ordinal = i(v == null ? -1 : v.ordinal(), 1);
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
        }

        /** The rest of the payload as text (written: as much as fits in the payload's length). */
        public String text(String v) {
            if (write) {
                byte[] bytes = v.getBytes();
                System.arraycopy(bytes, 0, data, pos, bytes.length);
                pos += bytes.length;
                return v;
            }
            String s = new String(data, pos, Math.max(0, data.length - pos)).trim();
            pos = data.length;
            return s;
        }
    }

    /** Collects received bytes (any chunking) into checked frames of one sync byte. */
    public static final class Reader {
        private final int sync;
        private final byte[] buffer = new byte[260];
        private int count;

        public Reader(int sync) {
            this.sync = sync;
        }

        public void feed(byte[] bytes, Listener listener) {
            for (byte b : bytes) {
                if (count == 0 && (b & 0xFF) != sync) {
                    continue;
                }
                buffer[count++] = b;
                if (count > 2 && count == (buffer[2] & 0xFF) + 4) {
                    byte[] frame = Arrays.copyOf(buffer, count);
                    count = 0;
                    if (xor(frame, 1, frame.length - 2) == frame[frame.length - 1]) {
                        listener.onFrame(frame[1], Arrays.copyOfRange(frame, 3, frame.length - 1));
                    } else {
                        // not a frame: look for the next sync byte after this one
                        feed(Arrays.copyOfRange(frame, 1, frame.length), listener);
                    }
                }
            }
        }

        public interface Listener {
            void onFrame(int addr, byte[] payload);
        }
    }
}
