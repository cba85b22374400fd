/*
 * Drives a flight controller over an RxTx channel. Setters change a shared Control state under the
 * object's lock, and a periodic RxJava timer turns that state into one control frame per tick,
 * sent after any queued probe or waypoint frames. Commands are pulses held for a few frames, while
 * modes stay set until cleared. Incoming bytes pass through a Reader built on the format's sync
 * byte, and each checked frame from the drone is decoded by its command byte and handed to the
 * callback. Nothing is sent until startAutomaticTimingSend runs.
 */
package com.velnorel.rxtxprotocol.base;

import android.location.Location;
import android.os.Bundle;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.FrameFormat.Control;
import com.velnorel.rxtxprotocol.base.FrameFormat.Fields;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the flight controller over the RxTx channel: keeps the control state that the setters
 * give and sends it every period, and decodes the controller's frames for the DroneMsgCallback.
 * Each protocol gives its FrameFormat (sync byte, speed and layouts).
 */
public abstract class RxTxProtocol {
    /** A command (take-off, landing, ...) is held for this many frames after it is asked. */
    private static final int COMMAND_FRAMES = 3;

    private final RxTxCommunicator communicator;
    private final FrameFormat format;
    protected final Control control = new Control();
    /**
     * One countdown per command bit, indexed by the bit's position; the ten Control command bits
     * fit in 16 slots.
     */
    private final int[] commandFrames = new int[16];
    /**
     * Frames queued for the next tick, such as the probe and waypoints; each tick takes and clears
     * them under the lock, ahead of the control frame.
     */
    private final List<byte[]> pending = new ArrayList<>();
    private Location followMeLocation;
    private Location aroundPointLocation;
    /**
     * One instance updated in place by every status and test-info frame, so the callback always
     * gets this same object and test info survives status frames.
     */
    private final DroneStatusModel status = new DroneStatusModel();
    /**
     * Volatile so that receive sees a callback set from another thread.
     */
    protected volatile DroneMsgCallback callback;
    private Disposable timingSend;

    protected RxTxProtocol(RxTxCommunicator communicator, FrameFormat format) {
        this.communicator = communicator;
        this.format = format;
        // The reader keeps partial frames between calls, so a frame split across several receives
        // is still assembled.
        final FrameFormat.Reader reader = new FrameFormat.Reader(format.sync);
        final FrameFormat.Reader.Listener listener = new FrameFormat.Reader.Listener() {
            @Override
            public void onFrame(int addr, byte[] payload) {
                receive(addr, payload);
            }
        };
        communicator.setOnReceiveCallback(new RxTxCommunicator.OnReceiveCallback() {
            @Override
            public void onReceive(byte[] bytes) {
                reader.feed(bytes, listener);
            }
        });
    }

    public interface Interpolation {
        double onValue(double value);
    }

    public void setDroneMsgCallback(DroneMsgCallback callback) {
        this.callback = callback;
    }

    /** Sends the control state every period (a new start replaces the running one); asks for the base info first. */
    public synchronized void startAutomaticTimingSend(int periodMs) {
        // Stopping first keeps at most one timer running.
        stopAutomaticTimingSend();
        // With an initial delay of 0, the probe goes out on the very first tick.
        if (format.probeLength > 0) {
            pending.add(format.probe());
        }
        timingSend = Observable.interval(0, periodMs, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) {
                        List<byte[]> frames;
                        // The same lock as the setters, so no frame mixes a half-applied update;
                        // controlFrame also counts commandFrames down here.
                        synchronized (RxTxProtocol.this) {
                            frames = new ArrayList<>(pending);
                            pending.clear();
                            frames.add(controlFrame());
                        }
                        // Sent outside the lock, so a slow send does not block the setters.
                        for (byte[] frame : frames) {
                            communicator.send(frame);
                        }
                    }
                });
    }

    public synchronized void stopAutomaticTimingSend() {
        if (timingSend != null) {
            timingSend.dispose();
            timingSend = null;
        }
    }

    private byte[] controlFrame() {
        int commands = 0;
        // Example: setTakeOff(true) sets slot 1 to 3, and the counts 3, 2 and 1 each put bit 2
        // into a frame. The fourth frame no longer carries it.
        for (int i = 0; i < commandFrames.length; ++i) {
            if (commandFrames[i] > 0) {
                commandFrames[i]--;
                commands |= 1 << i;
            }
        }
        control.commands = commands;
        // AROUND wins when both modes are set. With neither mode, every target field is 0, which
        // the Control layout reads as no target.
        Location target = (control.modes & Control.AROUND) != 0 ? aroundPointLocation
                : (control.modes & Control.FOLLOW_ME) != 0 ? followMeLocation : null;
        Bundle extras = target != null ? target.getExtras() : null;
        control.targetLat = target != null ? target.getLatitude() : 0;
        control.targetLng = target != null ? target.getLongitude() : 0;
        control.targetAltitude = target != null ? target.getAltitude() : 0;
        control.targetSpeed = target != null ? target.getSpeed() : 0;
        // A missing "circleR" extra gives a radius of 0.
        control.targetRadius = extras != null ? extras.getInt("circleR") : 0;
        // The payload is the CONTROL byte followed by the fields in layout order, and payload()
        // trims the 255-byte buffer to what was written.
        Fields f = Fields.writer(FrameFormat.CONTROL);
        format.control(f, control);
        return format.frame(FrameFormat.TO_DRONE, f.payload());
    }

    protected synchronized void command(int command, boolean on) {
        // The slot is the bit's position, for example TAKE_OFF (2) goes to slot 1. Passing false
        // drops the pulse before its next frame.
        commandFrames[Integer.numberOfTrailingZeros(command)] = on ? COMMAND_FRAMES : 0;
    }

    protected synchronized void mode(int mode, boolean on) {
        // Example: modes NORMAL (1) with WAYPOINT on gives 3, and NORMAL off then gives 2.
        control.modes = on ? control.modes | mode : control.modes & ~mode;
    }

    private void receive(int addr, byte[] payload) {
        // Read once, so a concurrent setDroneMsgCallback cannot swap it mid-frame.
        DroneMsgCallback callback = this.callback;
        // An empty payload has no command byte to switch on.
        if (addr != FrameFormat.FROM_DRONE || payload.length == 0) {
            return;
        }
        Fields f = Fields.reader(payload);
        // Masked because the command bytes 0x80 to 0x83 are negative as a byte; any other command
        // is ignored.
        switch (payload[0] & 0xFF) {
            case FrameFormat.STATUS:
                format.status(f, status);
                onStatus(status);
                if (callback != null) {
                    callback.droneStatusUpdate(status);
                }
                break;
            case FrameFormat.TEST_INFO:
                FrameFormat.testInfo(f, status.testInfo);
                if (callback != null) {
                    callback.droneTestInfoUpdate(status);
                }
                break;
            case FrameFormat.BASE_INFO:
                FrameFormat.BaseInfo info = new FrameFormat.BaseInfo();
                FrameFormat.baseInfo(f, info);
                if (callback != null) {
                    callback.droneFirmwareMsg(info.firmware, String.valueOf(info.compassX), info.altitude);
                }
                break;
            case FrameFormat.EVENT:
                // Unknown event numbers are dropped.
                int event = f.i(0, 1);
                if (callback == null) {
                    break;
                }
                if (event == FrameFormat.EVENT_TAKE_PHOTO) {
                    callback.didRecvTakePhotoCmd();
                } else if (event == FrameFormat.EVENT_RECORD_START) {
                    callback.didRecvRecordStartCmd();
                } else if (event == FrameFormat.EVENT_RECORD_STOP) {
                    callback.didRecvRecordStopCmd();
                }
                break;
        }
    }

    /** Called with each decoded status before the callback gets it. */
    protected void onStatus(DroneStatusModel model) {
    }

    public synchronized void setYaw(float yaw) {
        control.yaw = yaw;
    }

    public synchronized void setAccelerator(float accelerator) {
        control.accelerator = accelerator;
    }

    public synchronized void setRoll(float roll) {
        control.roll = roll;
    }

    public synchronized void setPitch(float pitch) {
        control.pitch = pitch;
    }

    public void setUnlocked(boolean unlocked) {
        command(Control.UNLOCK, unlocked);
    }

    public void setTakeOff(boolean takeOff) {
        command(Control.TAKE_OFF, takeOff);
    }

    public void setLanding(boolean landing) {
        command(Control.LANDING, landing);
    }

    /** Returning leaves normal flight, so that a later setNormalFlyMode(true) cancels it. */
    public void setFlyback(boolean flyback) {
        command(Control.FLYBACK, flyback);
        if (flyback) {
            mode(Control.NORMAL, false);
        }
    }

    public void setEmergencyStop(boolean stop) {
        command(Control.EMERGENCY_STOP, stop);
    }

    public void setNormalFlyMode(boolean on) {
        mode(Control.NORMAL, on);
    }

    public void setWayPointMode(boolean on) {
        mode(Control.WAYPOINT, on);
    }

    /** Sends the route (altitude m, speed m/s, time = stay time in ms) ahead of the next control frame and starts it. */
    public synchronized void setWayPointLocations(Location[] locations) {
        for (int i = 0; i < locations.length; ++i) {
            FrameFormat.Waypoint w = new FrameFormat.Waypoint();
            w.index = i;
            w.count = locations.length;
            w.lat = locations[i].getLatitude();
            w.lng = locations[i].getLongitude();
            w.altitude = locations[i].getAltitude();
            w.speed = locations[i].getSpeed();
            // The stay time comes in ms, so 5000 ms gives 5.0 s, which goes on the wire as 50
            // (scale 10).
            w.stayTime = locations[i].getTime() / 1000.0;
            Fields f = Fields.writer(FrameFormat.WAYPOINT);
            FrameFormat.waypoint(f, w);
            // Each waypoint is its own frame, carrying its index and the total count.
            pending.add(format.frame(FrameFormat.TO_DRONE, f.payload()));
        }
        // Entering route flight leaves normal flight.
        mode(Control.WAYPOINT, true);
        mode(Control.NORMAL, false);
    }

    public void setAroundMode(boolean on) {
        mode(Control.AROUND, on);
    }

    /** Kept until the next frame: altitude, speed and the extras' "circleR" radius go with it. */
    public synchronized void setAroundPointLocation(Location location) {
        aroundPointLocation = location;
    }

    public void setFollowedMeMode(boolean on) {
        mode(Control.FOLLOW_ME, on);
    }

    public synchronized void setFollowMeLocation(Location location) {
        followMeLocation = location;
    }

    public void setSpiralUpFlyMode(boolean on) {
        mode(Control.SPIRAL_UP, on);
    }

    public void setCalibration(boolean calibration) {
        command(Control.CALIBRATION, calibration);
    }

    public void setCompassCalibration(boolean calibration) {
        command(Control.COMPASS_CALIBRATION, calibration);
    }

    public void setAvoidance(boolean on) {
        mode(Control.AVOIDANCE, on);
    }

    public void setRockerOpen(boolean open) {
        mode(Control.ROCKER_OPEN, open);
    }

    public void setOpenDroneTakePhotoLight(boolean open) {
        command(Control.PHOTO_LIGHT, open);
    }

    public void setOpenDroneRecordLight(boolean open) {
        mode(Control.RECORD_LIGHT, open);
    }

    /** Asks the flight controller for its test info (GPS and attitude part, sensor part). */
    public void setDisplayTestInfo(boolean testInfo, boolean sensorInfo) {
        command(Control.TEST_INFO, testInfo);
        command(Control.SENSOR_INFO, sensorInfo);
    }
}
