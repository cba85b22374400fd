/*
 * Checks the drone protocols through a fake RxTxCommunicator that records sent frames and keeps
 * the protocol's receive callback. Frames from the drone are built with each protocol's
 * FrameFormat and fed back through that callback. A Proxy DroneMsgCallback records every callback
 * name and the last DroneStatusModel. Tests cover the factory's fallback, the frame check with
 * chunked input, decoding of every status field a protocol reports, interpolation, test-info,
 * base-info and event frames, and the timed send of requests, waypoints and control frames.
 */
package com.velnorel.rxtxprotocol;

import android.location.Location;
import android.os.Bundle;

import com.velnorel.deviceshub.base.RxTxCommunicator;
import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.rxtxprotocol.base.FrameFormat.Control;
import com.velnorel.rxtxprotocol.base.RxTxProtocol;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneMsgCallback;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;
import com.velnorel.rxtxprotocol.blue_light_gps_protocol.BlueLightGPSProtocol;
import com.velnorel.rxtxprotocol.dfs_gps_protocol.DFSGPSProtocol;
import com.velnorel.rxtxprotocol.f200_gps_protocol.F200GPSProtocol;
import com.velnorel.rxtxprotocol.hy_blue_light_gps_protocol.HYBlueLightGPSProtocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The protocols' rules: factory fallback, frame check, decoding, the timed send. */
@RunWith(RobolectricTestRunner.class)
public class RxTxProtocolTest {
    /**
     * Synchronized because the timed send adds frames from its own thread while the test reads
     * them.
     */
    private final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * Callback names in order; arguments are appended unless the first one is a DroneStatusModel.
     */
    private final List<String> calls = new ArrayList<>();
    private RxTxCommunicator.OnReceiveCallback toProtocol;
    /**
     * The latest DroneStatusModel given to any callback, kept across calls that carry none.
     */
    private DroneStatusModel last;

    private RxTxProtocol create(String name) {
        // send records each frame and reports it fully sent; setOnReceiveCallback captures where
        // drone frames go in.
        RxTxProtocol protocol = RxTxProtocolFactory.createByName(name, new RxTxCommunicator(null) {
            @Override
            public int send(byte[] data) {
                sent.add(data);
                return data.length;
            }

            @Override
            public void setOnReceiveCallback(OnReceiveCallback callback) {
                toProtocol = callback;
            }
        });
        protocol.setDroneMsgCallback((DroneMsgCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{DroneMsgCallback.class}, (proxy, method, args) -> {
                    // For example a status update is logged as "droneStatusUpdate", and a firmware
                    // message as "droneFirmwareMsg[V2.10, 0, 0]".
                    calls.add(method.getName() + (args == null || args[0] instanceof DroneStatusModel ? "" : Arrays.toString(args)));
                    last = args != null && args[0] instanceof DroneStatusModel ? (DroneStatusModel) args[0] : last;
                    return null;
                }));
        return protocol;
    }

    /** Sends the protocol one frame from the drone, written by the layout given. */
    private void receive(FrameFormat format, int cmd, java.util.function.Consumer<FrameFormat.Fields> layout) {
        // Writes the fields for cmd, then frames them as sent from the drone, check included.
        FrameFormat.Fields f = FrameFormat.Fields.writer(cmd);
        layout.accept(f);
        toProtocol.onReceive(format.frame(FrameFormat.FROM_DRONE, f.payload()));
    }

    @Test
    public void factoryGivesEachProtocolByNameAndDfsForAnyOther() {
        assertTrue(create("BlueLightGPSProtocol") instanceof BlueLightGPSProtocol);
        assertTrue(create("HYBlueLightGPSProtocol") instanceof HYBlueLightGPSProtocol);
        assertTrue(create("F200GPSProtocol") instanceof F200GPSProtocol);
        assertTrue(create("DFSGPSProtocol") instanceof DFSGPSProtocol);
        // An empty name falls back to DFSGPSProtocol.
        assertTrue(create("") instanceof DFSGPSProtocol);
    }

    @Test
    public void onlyFramesWithARightCheckPassWhateverTheChunking() {
        create("DFSGPSProtocol");
        FrameFormat format = new DFSGPSProtocol.Format();
        FrameFormat.Fields f = FrameFormat.Fields.writer(FrameFormat.STATUS);
        format.status(f, new DroneStatusModel());
        byte[] good = format.frame(FrameFormat.FROM_DRONE, f.payload());
        byte[] bad = good.clone();
        // Flipping one bit in byte 10 makes this copy fail its check.
        bad[10] ^= 1;
        byte[] stream = new byte[3 + bad.length + good.length];
        // Three leading bytes, a sync byte, 0x33 and a zero, must be skipped without hiding the
        // frames that follow.
        stream[0] = (byte) 0xA5; // a stray sync byte
        stream[1] = 0x33;
        System.arraycopy(bad, 0, stream, 3, bad.length);
        System.arraycopy(good, 0, stream, 3 + bad.length, good.length);
        // Fed in 7-byte chunks, so frames and the header are split across calls.
        for (int i = 0; i < stream.length; i += 7) {
            toProtocol.onReceive(Arrays.copyOfRange(stream, i, Math.min(stream.length, i + 7)));
        }
        // Only the good frame leads to a callback.
        assertEquals(Collections.singletonList("droneStatusUpdate"), calls);
    }

    @Test
    public void decodesEachStatusFieldThatTheProtocolReports() throws Exception {
        FrameFormat[] formats = {new BlueLightGPSProtocol.Format(), new HYBlueLightGPSProtocol.Format(),
                new DFSGPSProtocol.Format(), new F200GPSProtocol.Format()};
        String[] own = {"batteryLevel", "batteryVoltage rcFastMode magInterference",
                "batteryVoltage remoteRssi gpsHead isUserCtr", "batteryLevel"};
        DroneStatusModel m = new DroneStatusModel();
        int n = 0;
        // Gives every public field its own value: ints n, or 0 when n is even; doubles -n;
        // booleans true; enums their second constant; other types unchanged.
        for (Field field : DroneStatusModel.class.getFields()) { // a value of its own in every field
            Class<?> type = field.getType();
            ++n;
            field.set(m, type == int.class ? (n % 2 == 0 ? 0 : n) : type == double.class ? (double) -n
                    : type == boolean.class ? true : type.isEnum() ? type.getEnumConstants()[1] : field.get(m));
        }
        // Values with many decimals, and a negative speed, test the encoding's precision and sign.
        m.droneLat = 22.5430123;
        m.speedV = -1.55;
        for (int i = 0; i < formats.length; ++i) {
            calls.clear();
            // The protocol name is the simple name of the class enclosing the Format.
            create(formats[i].getClass().getEnclosingClass().getSimpleName());
            final FrameFormat format = formats[i];
            receive(format, FrameFormat.STATUS, f -> format.status(f, m));
            DroneStatusModel fresh = new DroneStatusModel();
            for (Field field : DroneStatusModel.class.getFields()) {
                String name = " " + field.getName() + " ";
                // A field is expected to decode when it is in no protocol's own list or in this
                // one's; otherwise it must keep its default, e.g. batteryLevel for DFS.
                boolean reported = !(" " + String.join(" ", own) + " ").contains(name) || (" " + own[i] + " ").contains(name);
                // testInfo is an object field and is checked in the next test.
                if (!name.equals(" testInfo ")) {
                    assertEquals(format + name, field.get(reported ? m : fresh), field.get(last));
                }
            }
            // HY has no test-info frame: its status is also the test info
            assertEquals(i == 1 ? Arrays.asList("droneTestInfoUpdate", "droneStatusUpdate")
                    : Collections.singletonList("droneStatusUpdate"), calls);
        }
    }

    @Test
    public void appliesTheInterpolationAndDecodesTestInfoBaseInfoAndRequests() {
        BlueLightGPSProtocol protocol = (BlueLightGPSProtocol) create("BlueLightGPSProtocol");
        // With the interpolation multiplying by 10, a home distance of 4.5 must come back as 45.
        protocol.setDistanceInterpolation(value -> value * 10);
        FrameFormat format = new BlueLightGPSProtocol.Format();
        DroneStatusModel m = new DroneStatusModel();
        m.homeDistance = 4.5;
        receive(format, FrameFormat.STATUS, f -> format.status(f, m));
        assertEquals(45, last.homeDistance, 1e-9);

        m.testInfo.gyro_x = -321;
        m.testInfo.GpsQuality = 1.5f;
        receive(format, FrameFormat.TEST_INFO, f -> FrameFormat.testInfo(f, m.testInfo));
        assertEquals(-321, last.testInfo.gyro_x);
        assertEquals(1.5f, last.testInfo.GpsQuality, 0);
        FrameFormat.BaseInfo info = new FrameFormat.BaseInfo();
        info.firmware = "V2.10";
        receive(format, FrameFormat.BASE_INFO, f -> FrameFormat.baseInfo(f, info));
        // Event values 1, 2 and 3 map to take photo, record start and record stop.
        for (int event = 1; event <= 3; ++event) {
            final int e = event;
            receive(format, FrameFormat.EVENT, f -> f.i(e, 1));
        }
        // The firmware message carries the version text and two zeros from the BaseInfo left
        // unset.
        assertEquals(Arrays.asList("droneStatusUpdate", "droneTestInfoUpdate", "droneFirmwareMsg[V2.10, 0, 0]",
                "didRecvTakePhotoCmd", "didRecvRecordStartCmd", "didRecvRecordStopCmd"), calls);
    }

    /**
     * Decodes every recorded frame whose byte 3, the command, is CONTROL, using the HY format's
     * control layout.
     */
    private List<Control> controlsSent() {
        List<Control> controls = new ArrayList<>();
        for (byte[] frame : new ArrayList<>(sent)) {
            if (frame[3] == FrameFormat.CONTROL) {
                controls.add(new Control());
                new HYBlueLightGPSProtocol.Format().control(payload(frame), controls.get(controls.size() - 1));
            }
        }
        return controls;
    }

    private static FrameFormat.Fields payload(byte[] frame) {
        // The payload starts at byte 3 and leaves out the last byte, the check.
        return FrameFormat.Fields.reader(Arrays.copyOfRange(frame, 3, frame.length - 1));
    }

    @Test
    public void timedSendRestartsOnAStartAndHoldsACommandForThreeFrames() throws InterruptedException {
        RxTxProtocol protocol = create("HYBlueLightGPSProtocol");
        protocol.startAutomaticTimingSend(50);
        // A second start must restart the timer, not run a second one beside it.
        protocol.startAutomaticTimingSend(50);
        // Take-off is set after the timer has started.
        protocol.setTakeOff(true);
        Thread.sleep(600);
        protocol.stopAutomaticTimingSend();
        int count = sent.size();
        Thread.sleep(200);
        // No frame arrives in the 200 ms after stop, so the timer has really ended.
        assertEquals(count, sent.size());
        assertArrayEquals(new HYBlueLightGPSProtocol.Format().probe(), sent.get(0)); // the base-info request first
        List<Control> controls = controlsSent();
        // 600 / 50 = 12 frames; 8 to 15 allows for thread timing.
        assertTrue(controls.size() + " frames in 600 ms at 50 ms", controls.size() >= 8 && controls.size() <= 15);
        // The take-off bit is held for exactly three control frames, then dropped.
        assertEquals(3, controls.stream().filter(c -> (c.commands & Control.TAKE_OFF) != 0).count());
    }

    @Test
    public void modeSettersWaypointsAndAroundPointGoIntoTheFrames() throws InterruptedException {
        RxTxProtocol protocol = create("HYBlueLightGPSProtocol");
        Location point = new Location("");
        point.setLatitude(22.5);
        point.setAltitude(30);
        point.setSpeed(2);
        // A time of 3000 comes back below as a stay time of 3.0 s.
        point.setTime(3000);
        protocol.setWayPointLocations(new Location[]{point, point});
        Bundle extras = new Bundle();
        extras.putInt("circleR", 12);
        // circleR in the extras becomes the around point's radius.
        point.setExtras(extras);
        protocol.setAroundMode(true);
        protocol.setAroundPointLocation(point);
        // A 1000 ms period with a 100 ms wait means only the first round of frames is sent.
        protocol.startAutomaticTimingSend(1000);
        Thread.sleep(100);
        protocol.stopAutomaticTimingSend();

        assertEquals(4, sent.size()); // 2 waypoints, base-info request, control
        FrameFormat.Waypoint w = new FrameFormat.Waypoint();
        FrameFormat.waypoint(payload(sent.get(1)), w);
        // The frame at position 1 is the first of the two waypoints.
        assertEquals("1/2 30.0m 2.0m/s 3.0s", w.index + "/" + w.count + " " + w.altitude + "m " + w.speed + "m/s " + w.stayTime + "s");
        Control c = controlsSent().get(0);
        // Both the waypoint and around modes are set in the same control frame.
        assertEquals(Control.WAYPOINT | Control.AROUND, c.modes);
        assertEquals("22.5 30.0 12", c.targetLat + " " + c.targetAltitude + " " + c.targetRadius);
    }
}
