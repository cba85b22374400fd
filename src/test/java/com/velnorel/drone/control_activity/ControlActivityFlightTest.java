/*
 * Flies ControlActivity against a StandInDrone's flight controller, whose status the tests read
 * directly through fc(). The checks cover readouts, icons, notification bar, map and warning
 * sounds, then take-off, fly-away, return, landing and emergency stop, then flight modes,
 * waypoints, calibration, avoidance and the status popup. open() starts the fh module with the
 * chosen protocol and waits until the GPS readout shows 12. The helpers then tap buttons, slide
 * confirmations and poll with until(), which fails the test after ten seconds. StreamsSoundPool
 * replaces Robolectric's SoundPool shadow only in the test that checks a warning is stopped by its
 * stream ID.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.drone.widget.NotificationBar;
import com.velnorel.rxtxprotocol.base.FrameFormat.Control;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel.FlyModeType;
import com.velnorel.rxtxprotocol.base.gps_receiver.DroneStatusModel.FlyStateType;
import com.velnorel.standin.StandInDrone;
import com.velnorel.texturemapview.TextureMapView;
import com.yqritc.scalablevideoview.ScalableVideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The flight screen against the stand-in drone's flight controller. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityFlightTest {
    private StandInDrone drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    /**
     * The notification strings, indexed by the numbers that bar() takes. open() loads them.
     */
    private String[] texts;

    private void open(String protocol) {
        drone = DroneTestSupport.startDrone("fh", protocol);
        controller = DroneTestSupport.startFlightScreen();
        activity = controller.get();
        texts = activity.getResources().getStringArray(R.array.notification);
        // The GPS count reading "12" shows that a status from the drone has reached the screen.
        // The checks that follow rely on that.
        until(() -> text(R.id.control_bar_gps_text).equals("12"));
    }

    @After
    public void tearDown() {
        // The null checks let tearDown run when a test never called open(), as the tutorial test
        // does, or failed before open() set these fields.
        if (activity != null) {
            controller.pause();
            activity.finish();
        }
        if (drone != null) {
            drone.stop();
        }
    }

    private static void until(BooleanSupplier condition) {
        // Allows ten seconds of real time. waitUntil idles the main looper every 20 ms while it
        // waits.
        assertTrue(DroneTestSupport.waitUntil(10000, condition));
    }

    private DroneStatusModel fc() {
        // Reads the status from the drone's own flight controller, not from the app, so checks see
        // what the drone acted on.
        return drone.flightController().status();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean bar(int text) {
        // True only while the bar shows texts[text]. The index must be below 22, the array's
        // length.
        return texts[text].equals(((NotificationBar) activity.findViewById(R.id.notification_bar)).getShowingText());
    }

    private int level(int id) {
        // The icons show state through their drawable level, for example 12 for GPS and 100 for
        // remote signal in the first test.
        return ((ImageView) activity.findViewById(id)).getDrawable().getLevel();
    }

    /** Taps the button and slides its confirmation to the end. */
    private void confirm(int button) {
        activity.findViewById(button).performClick();
        FlightCommandConfirmationPopupWindows popup = ReflectionHelpers.getField(activity, "confirmationPopupWindows");
        SeekBar seekBar = popup.getContentView().findViewById(R.id.confirm_seek_bar);
        seekBar.setProgress(100);
        // setProgress does not end a drag, so the stop-tracking callback is called by hand. At
        // progress 100, the bar's maximum, this completes the slide.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    private void takeOff() {
        confirm(R.id.control_bar_takeoff);
        // Take-off counts as done once the drone reports UnlockedAndTakeOff and the screen's
        // altitude reads "1.5m".
        until(() -> fc().flyState == FlyStateType.UnlockedAndTakeOff && text(R.id.altitude_text).equals("1.5m"));
    }

    private void mode(int button, FlyModeType mode, int notification) {
        activity.findViewById(button).performClick();
        // Waits for both the drone's mode and the matching notification. The exit button must then
        // bring the mode back to Stabilize, so the next call to mode() starts from there.
        until(() -> fc().flyMode == mode && bar(notification));
        activity.findViewById(R.id.control_bar_exit_current_flight_mode_btn).performClick();
        until(() -> fc().flyMode == FlyModeType.Stabilize);
    }

    /** As Android's: play gives a stream ID apart from the sound's, and stop takes the stream's. */
    @Implements(SoundPool.class)
    public static class StreamsSoundPool extends ShadowSoundPool {
        /**
         * Stream IDs passed to stop, in call order.
         */
        final List<Integer> stopped = new ArrayList<>();

        @Override
        protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate) {
            super._play(soundID, leftVolume, rightVolume, priority, loop, rate);
            // Returning the sound ID plus 1000 keeps stream IDs apart from sound IDs. Sound 3, for
            // example, plays as stream 1003, so a stop given the sound ID would not match.
            return soundID + 1000;
        }

        @Implementation
        protected void stop(int streamID) {
            // Records the ID for the test to check.
            stopped.add(streamID);
        }
    }

    @Test
    @Config(shadows = StreamsSoundPool.class)
    public void readoutsIconsNotificationsAndMapsFollowTheStatus() {
        open("DFSGPSProtocol");
        // Under DFSGPSProtocol, the battery readout is in volts.
        assertEquals("8.4V", text(R.id.control_bar_electric_quantity_text));
        assertEquals(12, level(R.id.control_bar_gps_signal));
        assertEquals(100, level(R.id.control_bar_remote_signal));
        // Notification 19 must show once the status has settled.
        until(() -> bar(19));
        TextureMapView map = activity.findViewById(R.id.big_map);
        // Reads the drone location held by the map's holder object, and compares its latitude with
        // the drone's within 1e-6.
        Location droneLocation = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "holder"), "droneLocation");
        assertEquals(fc().droneLat, droneLocation.getLatitude(), 1e-6);
        // A battery of 15 must bring the battery icon to level 1 and the bar to notification 10.
        drone.flightController().setBattery(15);
        until(() -> level(R.id.control_bar_electric_quantity_img) == 1 && bar(10));
        drone.flightController().setBattery(100); // the looping low-power warning stops
        StreamsSoundPool sounds = Shadow.extract(ReflectionHelpers.getField(activity, "mDroneWarningSoundPool"));
        // The stop must carry the low-power sound's stream ID, which is its sound ID plus 1000.
        until(() -> sounds.stopped.contains((int) ReflectionHelpers.getField(activity, "lowPowerSound") + 1000));
    }

    @Test
    public void takeOffFlyAwayReturnLandingAndEmergencyStopReachTheDrone() {
        open("F200GPSProtocol");
        takeOff();
        // Under F200GPSProtocol, the battery readout ends in "%" instead of volts.
        assertTrue(text(R.id.control_bar_electric_quantity_text).endsWith("%"));
        confirm(R.id.control_bar_fly_away);
        // Fly-away is checked by the drone climbing above 2, moving more than 1 from home, and the
        // distance readout leaving "0.0m".
        until(() -> fc().altitude > 2 && fc().homeDistance > 1 && !text(R.id.distance_text).equals("0.0m"));
        confirm(R.id.control_bar_flyback);
        // Return must put the drone in FlyBack mode and show notification 4.
        until(() -> fc().flyMode == FlyModeType.FlyBack && bar(4));
        confirm(R.id.control_bar_landing);
        // Landing must first reach flyBackStatus 5. Only then is the drone checked for Locked.
        until(() -> fc().flyBackStatus == 5);
        until(() -> fc().flyState == FlyStateType.Locked);
        // A second take-off from the locked state shows the cycle can repeat.
        takeOff();
        // Emergency stop takes a long click, not a plain click.
        activity.findViewById(R.id.control_bar_emergency_stop).performLongClick();
        // The drone must end both locked and at altitude 0.
        until(() -> fc().flyState == FlyStateType.Locked && fc().altitude == 0);
    }

    @Test
    public void flightModesAndWaypointsReachTheDrone() {
        open("BlueLightGPSProtocol");
        takeOff();
        mode(R.id.fly_mode_surround, FlyModeType.Surround, 18);
        mode(R.id.control_bar_spiral_up, FlyModeType.SpiralUp, 21);
        Location phone = new Location(LocationManager.GPS_PROVIDER);
        phone.setLatitude(22.5431);
        phone.setLongitude(113.9521);
        // The phone's last known GPS fix becomes the follow-me target. The drone must receive
        // latitude 22.5431 exactly.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, phone);
        activity.findViewById(R.id.fly_mode_follow_me).performClick();
        until(() -> fc().flyMode == FlyModeType.FollowMe && drone.flightController().control().targetLat == 22.5431 && bar(17));
        // A second click on the same button leaves follow-me.
        activity.findViewById(R.id.fly_mode_follow_me).performClick();

        activity.findViewById(R.id.fly_mode_waypoint).performClick();
        TextureMapView map = activity.findViewById(R.id.big_map);
        // The route has two points, the second a copy of the first.
        map.setDrawnTrajectoryGPSLocations(Arrays.asList(phone, new Location(phone)));
        activity.findViewById(R.id.way_point_send).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks position 1, the second entry, in the list of the dialog that the send button
        // opens.
        items.performItemClick(null, 1, 1);
        until(() -> fc().flyMode == FlyModeType.RouteFlight && bar(16));
        // Both route points must reach the drone.
        assertEquals(2, drone.flightController().waypoints().size());
    }

    @Test
    public void calibrationsAndAvoidanceReachTheDrone() {
        // Gives every media source a 2000 ms duration, because Robolectric's media player needs
        // media info for each source before the tutorial video can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        open("HYBlueLightGPSProtocol");
        CompoundButton avoidance = activity.findViewById(R.id.control_bar_avoid_switch_button);
        // Flips the avoidance switch from whatever it starts at. The wait then compares the
        // drone's AVOIDANCE bit with the switch.
        avoidance.setChecked(!avoidance.isChecked());
        until(() -> ((drone.flightController().control().modes & Control.AVOIDANCE) != 0) == avoidance.isChecked());
        activity.findViewById(R.id.control_bar_setting).performClick();
        SettingPopupWindows settings = ReflectionHelpers.getField(activity, "settingPopupWindows");
        settings.getContentView().findViewById(R.id.calibrated_acceleration).performClick();
        // Acceleration calibration counts as done when the drone's test info reports acc_x 0.
        until(() -> fc().testInfo.acc_x == 0);
        settings.getContentView().findViewById(R.id.calibrated_magnetometer).performClick();
        // Magnetometer calibration must open the tutorial popup first. After that, both compass
        // axes must report 1.
        until(() -> ReflectionHelpers.getField(activity, "tutorialVideoPopupWindow") != null);
        until(() -> fc().compassCalibrationX == 1 && fc().compassCalibrationY == 1);
    }

    @Test
    public void theTutorialReloadsStepOneWhenShownAgainBeforeItIsDismissed() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // This test needs no drone. Releasing the devices lets the activity start without a link.
        DevicesUtil.releaseDevices();
        controller = Robolectric.buildActivity(ControlActivity.class).setup();
        activity = controller.get();
        // Calls the private method reflectively to create the tutorial. show() is then called a
        // second time before any dismissal, and the video must still play.
        ReflectionHelpers.callInstanceMethod(activity, "showCompassCalibrationVideo");
        CompassCalibrationTutorialVideoPopupWindow tutorial = ReflectionHelpers.getField(activity, "tutorialVideoPopupWindow");
        tutorial.show();
        ScalableVideoView video = ReflectionHelpers.getField(tutorial, "mVideoView");
        until(video::isPlaying);
    }

    @Test
    public void droneStatusPopupShowsTheTestInfo() {
        open("BlueLightGPSProtocol");
        // A long click on the settings button opens the status popup, not the settings.
        activity.findViewById(R.id.control_bar_setting).performLongClick();
        DroneStatusPopupWindows popup = ReflectionHelpers.getField(activity, "droneStatusPopupWindows");
        // The popup must show the drone's test info: the x level as "x:12" and the satellite
        // readout as the exact text given.
        until(() -> popup.getmLevelX().getText().toString().equals("x:12")
                && popup.getmSatelliteNum().getText().toString().equals("卫星:12/s"));
    }
}
