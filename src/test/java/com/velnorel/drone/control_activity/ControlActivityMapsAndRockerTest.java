package com.velnorel.drone.control_activity;

import static com.velnorel.texturemapview.TextureMapViewTest.marker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.guanxukeji.drone_rocker.ControlPanel;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.rxtxprotocol.base.FrameFormat;
import com.velnorel.standin.StandInDrone;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.internal.holder.BaseMapViewHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The flight screen's maps and rocker against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityMapsAndRockerTest {
    private StandInDrone drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    private TextureMapView big, mini;
    private ControlPanel rocker;

    @Before
    public void start() {
        drone = DroneTestSupport.startDrone("fh", "DFSGPSProtocol");
        controller = DroneTestSupport.startFlightScreen();
        activity = controller.get();
        big = activity.findViewById(R.id.big_map);
        mini = activity.findViewById(R.id.mini_map);
        rocker = activity.findViewById(R.id.rocker_control_panel);
        // The wait of up to 8000 ms means every test begins only after status has put a drone
        // marker on both maps; a false result fails the setup itself.
        assertTrue(DroneTestSupport.waitUntil(8000, () -> marker(big, "drone") != null && marker(mini, "drone") != null));
    }

    @After
    public void stop() {
        controller.pause();
        activity.finish();
        drone.stop();
        DevicesUtil.releaseDevices();
    }

    private FrameFormat.Control control() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "rxTxProtocol"), "control");
    }

    /** Taps the screen dx, dy pixels from the map's centre, above whatever lies over the map. */
    private void tap(TextureMapView map, float dx, float dy) {
        // Coordinates are taken in window space and dispatched through the activity, so the tap
        // goes to whichever view is on top at that point; for example dx 50, dy -30 lands 50 px
        // right of and 30 px above the map's centre.
        int[] at = new int[2];
        map.getLocationInWindow(at);
        float x = at[0] + map.getWidth() / 2f + dx, y = at[1] + map.getHeight() / 2f + dy;
        // The down and up events share one point and are 50 ms apart in event time, so no movement
        // is reported between them.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches the rocker at x, y (shares of its size) and moves the finger by dx, dy. */
    private void stick(float x, float y, float dx, float dy) {
        // The position is a share of the rocker's size, so 0.2 and 0.8 across land in its left and
        // right halves, while dx and dy are raw pixels; -1000 is used to push a stick past its
        // rim.
        x *= rocker.getWidth();
        y *= rocker.getHeight();
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // No ACTION_UP follows, so the stick stays deflected until lift() is called.
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
    }

    private void lift() {
        // Only the action matters here: the tests expect the sticks to spring back on this up
        // event whatever its position.
        rocker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private void confirm(int button) {
        // The click shows the confirmation popup, which is read back by reflection; the command is
        // confirmed through that popup's seek bar.
        activity.findViewById(button).performClick();
        FlightCommandConfirmationPopupWindows popup = ReflectionHelpers.getField(activity, "confirmationPopupWindows");
        SeekBar bar = popup.getContentView().findViewById(R.id.confirm_seek_bar);
        // setProgress fires onProgressChanged but not onStopTrackingTouch, so the stop-tracking
        // callback is called directly with the bar at 100, as if the slider had been dragged fully
        // and released.
        bar.setProgress(100);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    private void idle(long ms) {
        // Advances the paused main looper by ms and runs every task that falls due in that span;
        // idle(0) runs only work already due, such as tasks posted by a click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theDroneMarkerAndHomePointFollowTheStatus() {
        double lat = drone.flightController().status().droneLat, yaw = drone.flightController().status().yawAngle;
        assertEquals(lat, marker(big, "drone")[0], 1e-6);
        assertEquals(yaw, marker(mini, "drone")[2], 1e-3);
        confirm(R.id.control_bar_takeoff);
        // Home markers appear only after takeoff has been confirmed and reported back, hence the
        // wait; home is then expected at the drone's starting latitude.
        assertTrue(DroneTestSupport.waitUntil(8000, () -> marker(big, "home") != null && marker(mini, "home") != null));
        assertEquals(lat, marker(big, "home")[0], 1e-6);
        stick(0.8f, 0.5f, 0, -1000); // full forward: 10 m/s north
        // At 111320 m per degree of latitude, 5 / 111320 is about 4.5e-5°, so the wait ends once
        // the mini map's drone marker is more than 5 m north of its start.
        assertTrue(DroneTestSupport.waitUntil(8000, () -> marker(mini, "drone")[0] > lat + 5 / 111320.0));
    }

    @Test
    public void theMiniMapSwapsWithTheBigOneAndHandsItsCameraOver() {
        // The same camera object is changed and reused for both moves, so its zoom stays 15
        // throughout while its latitude goes up by 0.001 and later down by 0.002.
        BaseMapViewHolder.CameraPosition camera = mini.getCameraPosition();
        camera.lat += 0.001;
        camera.zoom = 15;
        mini.moveToCameraPosition(camera);
        // A tap on the mini map swaps the maps. The big one is expected to be fully opaque and to
        // take the mini's camera at 1.5 zoom levels more, so 15 becomes 16.5.
        tap(mini, 50, -30);
        assertEquals(1, big.getAlpha(), 0);
        assertEquals(camera.lat, big.getCameraPosition().lat, 1e-9);
        assertEquals(16.5, big.getCameraPosition().zoom, 1e-6);
        // With drawing switched on, the next tap 60 px above the centre adds one trajectory point
        // to the big map.
        big.openDrawTrajectoryMode(true, false);
        tap(big, 0, -60);
        camera.lat -= 0.002;
        big.moveToCameraPosition(camera);
        // Swapping back hands the big map's camera to the mini at 1.5 zoom levels less, so 15
        // becomes 13.5. The mini map is expected to hold the very same Location object drawn on
        // the big one.
        tap(mini, 50, -30);
        assertEquals(camera.lat, mini.getCameraPosition().lat, 1e-9);
        assertEquals(13.5, mini.getCameraPosition().zoom, 1e-6);
        assertSame(big.getDrawnTrajectoryGPSLocations().get(0), mini.getDrawnTrajectoryGPSLocations().get(0));
    }

    @Test
    public void wayPointsAreDrawnByTapsEditedClearedAndSentWithTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The stored way-point defaults are set before waypoint mode opens; the frames sent below
        // are checked against 30, 4 and 3.
        Constants.setWayPointDefaultAltitude(app, 30);
        Constants.setWayPointSpeed(app, 4);
        Constants.setWayPointStayTime(app, 3);
        activity.findViewById(R.id.fly_mode_waypoint).performClick();
        // Runs what the mode click posted before the first tap arrives.
        idle(0);
        // Taps 60 and 100 px above the centre add two points; the third tap lands on the second
        // point's marker and opens its settings instead of adding a point.
        tap(big, 0, -60);
        tap(big, 0, -100);
        tap(big, 0, -100); // its marker: the popup sets this point's altitude
        // The popup opened by the third tap is read by reflection, and its altitude bar is moved
        // to 20; the test expects this to give the second point an altitude of 25.
        WaypointSettingsPopupWindows popup = ReflectionHelpers.getField(activity, "waypointSettingsPopupWindows");
        ((SeekBar) popup.getContentView().findViewById(R.id.waypoint_altitude_seekbar)).setProgress(20);
        List<Location> points = big.getDrawnTrajectoryGPSLocations();
        assertEquals(25, points.get(1).getAltitude(), 0);

        // The send button opens a dialog asking which altitude to use, and item 1 is clicked on it
        // directly.
        activity.findViewById(R.id.way_point_send).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // the set altitude
        assertTrue(DroneTestSupport.waitUntil(8000, () -> drone.flightController().waypoints().size() == 2));
        List<FrameFormat.Waypoint> sent = drone.flightController().waypoints();
        assertEquals(points.get(0).getLatitude(), sent.get(0).lat, 1e-6);
        assertEquals(30, sent.get(0).altitude, 0.1); // none set on its marker: the default
        assertEquals(25, sent.get(1).altitude, 0.1);
        assertEquals(4, sent.get(1).speed, 0.1);
        assertEquals(3, sent.get(1).stayTime, 0.1);
        // The first point still reads 0 on the map although 30 was sent, so the default altitude
        // is applied only to the outgoing frames.
        assertEquals(0, points.get(0).getAltitude(), 0); // the map keeps its own points
        // Clearing is expected to remove every drawn point from the big map.
        activity.findViewById(R.id.waypoint_clear).performClick();
        assertTrue(big.getDrawnTrajectoryGPSLocations().isEmpty());
    }

    @Test
    public void sticksTrackAndFlyAwayReachTheProtocol() {
        stick(0.8f, 0.5f, 1000, -1000); // the right stick past the rim, up and right
        // A stick pushed past the rim at 45° is held on the rim, so a full 100 splits into 100 ×
        // cos 45° ≈ 70.7 on both roll and pitch.
        assertEquals(70.7, control().roll, 0.1);
        assertEquals(70.7, control().pitch, 0.1);
        lift();
        assertEquals(0, control().pitch, 0); // sprung back
        stick(0.2f, 0.5f, -1000, 0); // the left stick full left
        assertTrue(DroneTestSupport.waitUntil(8000, () -> Math.abs(drone.flightController().control().yaw + 100) < 1));
        lift();
        stick(0.5f, 0.8f, 30, -40); // a track slid in the lower middle: its direction at length 75
        // The 30, -40 slide has length 50 and direction (0.6, -0.8). Scaled to 75, that gives roll
        // 0.6 × 75 = 45 and pitch 0.8 × 75 = 60.
        assertEquals(45, control().roll, 0.1);
        assertEquals(60, control().pitch, 0.1);
        lift();
        assertEquals(0, control().roll, 0);
        stick(0.5f, 0.8f, 0, -40); // straight up: all pitch
        // A 40 px slide straight up also gives 75, so in both cases the output depends on the
        // track's direction, not its length.
        assertEquals(0, control().roll, 0.1);
        assertEquals(75, control().pitch, 0.1);
        lift();

        confirm(R.id.control_bar_fly_away);
        // Confirming fly-away sets pitch -50 and throttle 30 at once.
        assertEquals(-50, control().pitch, 0);
        assertEquals(30, control().accelerator, 0);
        // Zeroing pitch by hand shows whether fly-away keeps rewriting it. After 4 s pitch is -50
        // again, and by 5 s the throttle is back at 0, so the manoeuvre ends between 4 and 5 s of
        // looper time.
        control().pitch = 0;
        idle(4000);
        assertEquals(-50, control().pitch, 0); // held
        idle(1000);
        assertEquals(0, control().accelerator, 0);
    }

    @Test
    public void tiltingThePhoneGivesRollAndPitch() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // An accelerometer is added to the shadow sensor manager before sensor control is switched
        // on, so the activity has one to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.findViewById(R.id.control_bar_setting).performClick();
        SettingPopupWindows settings = ReflectionHelpers.getField(activity, "settingPopupWindows");
        settings.getContentView().findViewById(R.id.rocker_sensor_control_open).performClick();
        float g = SensorManager.GRAVITY_EARTH, sin10 = (float) Math.sin(Math.toRadians(10));
        // The first reading has gravity along z only. The second adds g × sin 10° ≈ 1.70 m/s² on x
        // and on y, with opposite signs.
        float[][] readings = {{0, 0, g}, {-g * sin10, g * sin10, g}}; // as held; then right edge and top edge 10° down
        for (float[] values : readings) {
            // Readings are delivered to the registered listeners in array order, so the level one
            // is seen first.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
        assertEquals(34.7, control().roll, 0.1); // 30° = full stick
        assertEquals(34.7, control().pitch, 0.1);
    }

    @Test
    public void surroundTurnsOffEvenWithoutAPhoneFix() {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        // A last known GPS fix is set on the location manager before surround is turned on.
        phone.setLatitude(22.543);
        phone.setLongitude(113.952);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        ToggleButton surround = activity.findViewById(R.id.fly_mode_surround);
        surround.performClick();
        idle(0);
        // Masking with AROUND | NORMAL checks that, of those two flags, only AROUND is set.
        assertEquals(FrameFormat.Control.AROUND, control().modes & (FrameFormat.Control.AROUND | FrameFormat.Control.NORMAL));
        // The fix is removed before the second click, so turning surround off must restore NORMAL
        // without any phone location.
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        surround.performClick();
        idle(0);
        assertEquals(FrameFormat.Control.NORMAL, control().modes & (FrameFormat.Control.AROUND | FrameFormat.Control.NORMAL));
    }

    @Test
    public void theSpiralClimbHoldsTheThrottleWhileCircling() {
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.543);
        phone.setLongitude(113.952);
        // simulateLocation gives the phone's position to location listeners, not just as a last
        // known fix.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(phone);
        confirm(R.id.control_bar_takeoff);
        stick(0.2f, 0.5f, 0, -1000); // full climb
        // The climb runs until the activity's droneAltitude field, read by reflection, reaches
        // 10.5, with up to 15 s allowed before spiral up is pressed.
        assertTrue(DroneTestSupport.waitUntil(15000, () -> (double) ReflectionHelpers.getField(activity, "droneAltitude") >= 10.5));
        lift();
        // Spiral up turns surround on by itself. After 5 s throttle is expected at 20, and after a
        // further 30 s surround is off and throttle is back at 0.
        activity.findViewById(R.id.control_bar_spiral_up).performClick();
        ToggleButton surround = activity.findViewById(R.id.fly_mode_surround);
        assertTrue(surround.isChecked());
        idle(5000);
        assertEquals(20, control().accelerator, 0);
        idle(30000);
        assertFalse(surround.isChecked());
        assertEquals(0, control().accelerator, 0);
    }
}
