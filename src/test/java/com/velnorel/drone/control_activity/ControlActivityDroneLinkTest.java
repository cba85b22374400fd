/*
 * Opens ControlActivity against a StandInDrone and checks from the drone's side that screen
 * actions arrive as commands: camera switch, rotation, quality and recording. It also checks that
 * a photo is received, saved and shown, that video frames reach the player, and that a new login
 * follows a drone restart. Commands are checked by polling drone.commands() for texts such as
 * "CAMERA 0". Each test starts its own drone and flight screen. stop() pauses and finishes the
 * activity, stops the drone and releases the devices.
 */
package com.velnorel.drone.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velnorel.drone.Constants;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The flight screen's links to the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityDroneLinkTest {
    private StandInDrone drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    private void start(String module, String protocolName) {
        drone = DroneTestSupport.startDrone(module, protocolName);
        controller = DroneTestSupport.startFlightScreen();
        activity = controller.get();
    }

    @After
    public void stop() {
        controller.pause();
        activity.finish();
        drone.stop();
        DevicesUtil.releaseDevices();
    }

    private boolean reaches(String command) {
        // Searches the whole command log, so a matching command sent earlier still counts. The
        // wait allows 8 seconds of real time.
        return DroneTestSupport.waitUntil(8000, () -> drone.commands().contains(command));
    }

    private void press(int id) {
        View view = activity.findViewById(id);
        // Holds the view in the pressed state during the click and releases it afterwards, as a
        // real tap would.
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    @Test
    public void cameraRotationQualityAndRecordReachTheDrone() {
        start("fh", "DFSGPSProtocol");
        IjkVideoView video = activity.findViewById(R.id.ijk_video_view);
        // Waits until the video plays before sending any command.
        assertTrue(DroneTestSupport.waitUntil(8000, video::isPlaying));
        activity.findViewById(R.id.control_bar_switch_camera).performClick();
        assertTrue(reaches("CAMERA 0"));
        activity.findViewById(R.id.control_bar_rotate).performClick();
        assertTrue(reaches("ROTATE 1"));
        activity.findViewById(R.id.control_bar_setting).performClick();
        // The settings popup is read from the activity's field after the settings button has been
        // clicked.
        SettingPopupWindows settings = ReflectionHelpers.getField(activity, "settingPopupWindows");
        settings.getContentView().findViewById(R.id.high_definition).performClick();
        assertTrue(reaches("QUALITY 1"));
        // The first press must send "RECORD 1" and the second "RECORD 0".
        press(R.id.control_bar_record_video);
        assertTrue(reaches("RECORD 1"));
        press(R.id.control_bar_record_video);
        assertTrue(reaches("RECORD 0"));
    }

    @Test
    public void aPhotoArrivesWithProgressResizedAndShown() {
        start("fh", "DFSGPSProtocol");
        // Waits for LOGIN first, so the session is up before a photo is requested.
        assertTrue(reaches("LOGIN"));
        activity.findViewById(R.id.control_bar_take_picture).performClick();
        ProgressBar progress = activity.findViewById(R.id.receive_img_progress);
        ImageView shown = activity.findViewById(R.id.receive_img);
        // Both conditions are needed: progress reaching 100 alone does not prove the image was
        // displayed.
        assertTrue(DroneTestSupport.waitUntil(8000, () -> progress.getProgress() == 100 && shown.getDrawable() != null));
        File[] photos = new File(Constants.getPhotoPath(activity)).listFiles();
        // Exactly one saved photo file is expected.
        assertEquals(1, photos.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        // Decodes only the bounds, without loading pixels. The saved photo must measure 5760 by
        // 3240, the size the test name calls resized.
        assertEquals(5760, size.outWidth);
        assertEquals(3240, size.outHeight);
    }

    @Test
    public void videoFramesFlowToTheVideoView() {
        start("mr100", "BlueLightGPSProtocol");
        IjkVideoView video = activity.findViewById(R.id.ijk_video_view);
        // Alpha 1 marks the video view as shown. Its video width must then be 640.
        assertTrue(DroneTestSupport.waitUntil(8000, () -> video.getAlpha() == 1f));
        assertEquals(640, video.getmVideoWidth());
        // Records a baseline count. More than five further frames, with the player still playing,
        // show that frames keep flowing.
        int frames = drone.framesSent();
        assertTrue(DroneTestSupport.waitUntil(3000, () -> drone.framesSent() > frames + 5 && video.isPlaying()));
    }

    @Test
    public void theLinkComesBackAfterTheDroneRestarts() {
        start("fh", "DFSGPSProtocol");
        assertTrue(reaches("LOGIN"));
        drone.restart();
        // Counts the commands after the restart, so a LOGIN past this index must be a new one.
        int logins = drone.commands().size();
        assertTrue(DroneTestSupport.waitUntil(8000, () -> drone.commands().subList(logins, drone.commands().size()).contains("LOGIN")));
        // After the link is back, a camera switch must again get through.
        activity.findViewById(R.id.control_bar_switch_camera).performClick();
        assertTrue(reaches("CAMERA 0"));
    }
}
