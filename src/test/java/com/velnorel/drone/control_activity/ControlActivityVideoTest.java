/*
 * Runs the flight screen in Robolectric against a drone started through StandInDrone and checks
 * its video path end to end: first frame, reopening, portrait photos, normal and time-lapse
 * recording, encoder failure, filter and particle pickers, magnification and VR, and gesture
 * control. Each test gets a fresh drone and activity from setUp, and tearDown pauses, stops and
 * finishes them. Most tests first wait for playback. Recordings go through a Robolectric shadow
 * AVC encoder registered per test. Saved files are found through the paths handed to the media
 * scanner, and the renderer's inner state is read by reflection.
 */
package com.velnorel.drone.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.SoundPool;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaygoo.widget.VerticalRangeSeekBar;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.GPUImageBeautyFilter;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import tv.danmaku.ijk.media.player_gx.IjkMediaPlayer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlActivityVideoTest {
    /**
     * Started before the screen in setUp and stopped last in tearDown, so the screen never
     * outlives its video source.
     */
    private StandInDrone drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;
    /**
     * Looked up again whenever the activity is recreated, because the old view belongs to the
     * finished activity.
     */
    private IjkVideoView video;

    @Before
    public void setUp() {
        drone = DroneTestSupport.startDrone("fh", "DFSGPSProtocol");
        controller = DroneTestSupport.startFlightScreen();
        activity = controller.get();
        video = activity.findViewById(R.id.ijk_video_view);
    }

    @After
    public void tearDown() {
        controller.pause().stop();
        activity.finish();
        drone.stop();
    }

    /**
     * Playback must have begun before any capture, record or gesture step, or those steps would
     * have no frame to work on.
     */
    private void waitForPicture() {
        assertTrue(DroneTestSupport.waitUntil(10000, video::isPlaying));
    }

    /**
     * Reads a private field of the view's mRender object, so assertions can see filter, particle,
     * magnification and VR state directly.
     */
    private <T> T render(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(video, "mRender"), field);
    }

    /**
     * Marks the view pressed for the length of the click, as a real touch would, then clears it
     * again.
     */
    private void press(int id) {
        View button = activity.findViewById(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    /** The file in dir that ControlActivity gave the media scanner once written. */
    private static File scanned(String dir) {
        // One-element array so the polling lambda can store its result; the loop keeps the last
        // matching path that exists on disk.
        String[] path = new String[1];
        assertTrue(DroneTestSupport.waitUntil(10000, () -> {
            for (String saved : ShadowMediaScannerConnection.getSavedPaths()) {
                if (saved.startsWith(dir) && new File(saved).exists()) {
                    path[0] = saved;
                }
            }
            return path[0] != null;
        }));
        return new File(path[0]);
    }

    /**
     * Registers an AVC encoder whose input and output buffers are bufferSize bytes and which
     * copies input to output unchanged. Output size divided by the frame size therefore counts the
     * frames written.
     */
    private static void copyingEncoder(int bufferSize) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
                (in, out) -> out.put(in)));
    }

    @Test
    public void previewStartsAndBackgroundHidesAtFirstFrame() {
        View background = activity.findViewById(R.id.control_background);
        assertTrue(DroneTestSupport.waitUntil(10000, () -> background.getVisibility() == View.INVISIBLE));
        // The view must be fully opaque once the background has gone.
        assertEquals(1f, video.getAlpha(), 0);
        assertTrue(video.isPlaying());
        // 640 x 360 is the frame size the StandInDrone sends, also used below for frame sizes.
        assertEquals(640, video.getmVideoWidth());
        assertEquals(360, video.getmVideoHeight());
    }

    @Test
    public void videoPlaysAgainWhenTheScreenIsReopenedWithinTheReadTimeOut() {
        waitForPicture();
        // Leaves through the back button, then builds a new screen while the old player's read
        // thread may still be running.
        activity.findViewById(R.id.control_bar_back_button).performClick();
        controller.pause().stop();
        controller = DroneTestSupport.startFlightScreen();
        activity = controller.get();
        video = activity.findViewById(R.id.ijk_video_view);
        // A condition that is never true turns waitUntil into a plain 4 s pause.
        DroneTestSupport.waitUntil(4000, () -> false); // the old read thread has ended by now
        // Keeps the frame shown at this moment, so the check below needs a new bitmap object, not
        // just a playing flag.
        Bitmap shown = ReflectionHelpers.getField(video, "mFrame");
        assertTrue(DroneTestSupport.waitUntil(5000,
                () -> video.isPlaying() && ReflectionHelpers.getField(video, "mFrame") != shown));
    }

    @Test
    public void portraitPhotoIsTheMiddleOfThePictureAt1440x2560() throws IOException {
        waitForPicture();
        ((CompoundButton) activity.findViewById(R.id.control_bar_portrait_video)).setChecked(true);
        activity.findViewById(R.id.control_bar_take_picture).performClick();
        // Waits until the JPEG in the photo folder has been passed to the media scanner and
        // exists.
        File photo = scanned(Constants.getPhotoPath(activity));
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 1440 x 2560 is a portrait 9:16 picture, even though the source is landscape 640 x 360.
        assertEquals(1440, picture.getWidth());
        assertEquals(2560, picture.getHeight());
        // the stand-in's frames are blue, with the counter along the top
        int middle = picture.getPixel(720, 1280);
        // The centre pixel (720, 1280) must still be mainly blue, so the crop came from the middle
        // of the frame.
        assertTrue(Color.blue(middle) > 120 && Color.red(middle) < 80);
    }

    @Test
    public void recordingRunsItsTimerAndWritesTheVideoAtStop() {
        waitForPicture();
        // 640 * 360 * 3 / 2 = 345600 bytes, one YUV 4:2:0 frame, so each picture fits one input
        // buffer.
        copyingEncoder(640 * 360 * 3 / 2);
        press(R.id.control_bar_record_video);
        TextView timer = activity.findViewById(R.id.control_bar_record_time_text);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // Polls the on-screen timer until it shows two seconds of recording.
        assertTrue(DroneTestSupport.waitUntil(6000, () -> "00:02".equals(timer.getText().toString())));
        press(R.id.control_bar_record_video);
        assertEquals(View.INVISIBLE, timer.getVisibility());
        File normal = scanned(Constants.getVideoPath(activity));
        // With the copying encoder, about two seconds at the player's frame rate should give
        // several 345600-byte frames.
        long normalFrames = normal.length() / (640 * 360 * 3 / 2);
        // Deleted so the second scanned call finds the time-lapse file, not this one.
        normal.delete();

        // time-lapse: 2.5 pictures a second
        ((CompoundButton) activity.findViewById(R.id.control_bar_time_lapse_video)).setChecked(true);
        press(R.id.control_bar_record_video);
        // A plain 1.2 s wait, since the condition is never true.
        DroneTestSupport.waitUntil(1200, () -> false);
        assertEquals("00:00", timer.getText().toString()); // a tenth of the time
        press(R.id.control_bar_record_video);
        File lapse = scanned(Constants.getVideoPath(activity));
        long lapseFrames = lapse.length() / (640 * 360 * 3 / 2);
        // 1.2 s at 2.5 pictures a second is about 3 frames; the range 1 to 4 allows for timing,
        // and at least 6 normal frames shows normal recording keeps far more.
        assertTrue(normalFrames + " / " + lapseFrames, normalFrames >= 6 && lapseFrames >= 1 && lapseFrames <= 4);
    }

    @Test
    public void encoderFailureStopsTheRecordingWithAMessage() {
        waitForPicture();
        // 512 bytes is far below one 345600-byte frame, so the first queued frame cannot fit and
        // the encoder fails.
        copyingEncoder(512); // a picture does not fit its input buffer
        press(R.id.control_bar_record_video);
        CompoundButton record = activity.findViewById(R.id.control_bar_record_video);
        // The recording must switch itself off, with no user action.
        assertTrue(DroneTestSupport.waitUntil(10000, () -> !record.isChecked()));
        assertEquals(activity.getString(R.string.record_fail), ShadowToast.getTextOfLatestToast());
        File[] videos = new File(Constants.getVideoPath(activity)).listFiles();
        // A missing folder counts as zero files.
        assertEquals(0, videos == null ? 0 : videos.length);
    }

    /**
     * Opens a picker by its toggle, reads the PopupWindow field named popupField from the
     * activity, and returns its list. The 200 ms pause gives the list time to lay out, so view
     * holders exist.
     */
    private RecyclerView openPicker(int toggle, String popupField, int list) {
        press(toggle);
        PopupWindow popup = ReflectionHelpers.getField(activity, popupField);
        assertTrue(popup.isShowing());
        DroneTestSupport.waitUntil(200, () -> false);
        return popup.getContentView().findViewById(list);
    }

    @Test
    public void pickersApplyTheirChoiceAndASecondTapClearsTheParticles() {
        RecyclerView filters = openPicker(R.id.control_bar_mv_filter, "filterChoosePopupWindows", R.id.filter_listview);
        // Item 1 of the filter list selects a GPUImageBeautyFilter in the renderer.
        filters.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(render("filter") instanceof GPUImageBeautyFilter);

        RecyclerView particles = openPicker(R.id.control_bar_cool_video, "particleEffectsChoosePopupWindows", R.id.particle_effects_listview);
        particles.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(render("particleSystem") != null);
        // Tapping the same particle item again clears the particle system instead of picking it
        // again.
        particles.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(render("particleSystem"));
    }

    @Test
    public void magnifyVrAndPortraitModeChangeThePicture() {
        ((VerticalRangeSeekBar) activity.findViewById(R.id.magnify_seekbar)).setProgress(10);
        assertEquals(2f, (float) render("magnificationX"), 0.001f);
        assertEquals(2f, (float) render("magnificationY"), 0.001f);

        ((CompoundButton) activity.findViewById(R.id.control_bar_vr_mode)).setChecked(true);
        assertTrue(render("vrMode"));

        ((CompoundButton) activity.findViewById(R.id.control_bar_portrait_video)).setChecked(true);
        // Portrait mode sets its own magnification: X 3.125, Y 1.
        assertEquals(3.125f, (float) render("magnificationX"), 0.001f);
        assertEquals(1f, (float) render("magnificationY"), 0.001f);
        // The view's width becomes its height divided by 1.77, truncated to int.
        assertEquals((int) (video.getHeight() / 1.77), video.getLayoutParams().width);
        ((VerticalRangeSeekBar) activity.findViewById(R.id.magnify_seekbar)).setProgress(5);
        // The zoom bar is ignored while portrait mode is on.
        assertEquals(3.125f, (float) render("magnificationX"), 0.001f); // no zoom in portrait
    }

    /** A 640 x 360 blue frame with a skin-coloured hand over most of one half. */
    private static byte[] handFrame(boolean left) {
        // The hand is 200 x 300 at y 30, covering x 60 to 259 on the left or x 380 to 579 on the
        // right of the 640-wide frame.
        Bitmap frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.rgb(40, 90, 160));
        Bitmap hand = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        hand.eraseColor(Color.rgb(224, 172, 140));
        new Canvas(frame).drawBitmap(hand, left ? 60 : 380, 30, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed to JPEG so it can be fed to the player's decodeFrame like a drone frame.
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void gestureTakesAPhotoForTheLeftHandAndRecordsForTheRight() {
        waitForPicture();
        copyingEncoder(640 * 360 * 3 / 2);
        ((CompoundButton) activity.findViewById(R.id.control_bar_gesture)).setChecked(true);
        IjkMediaPlayer player = ReflectionHelpers.getField(video, "mMediaPlayer");
        SoundPool effects = ReflectionHelpers.getField(activity, "mEffectSoundPool");
        byte[] left = handFrame(true), right = handFrame(false);
        // hand pictures go through the player as the drone's frames do
        assertTrue(DroneTestSupport.waitUntil(8000, () -> {
            player.decodeFrame(left);
            return shadowOf(effects).wasResourcePlayed(R.raw.shutter);
        }));
        CompoundButton record = activity.findViewById(R.id.control_bar_record_video);
        // The left hand only takes a photo; it must not start a recording.
        assertFalse(record.isChecked());
        assertTrue(DroneTestSupport.waitUntil(8000, () -> {
            player.decodeFrame(right);
            return record.isChecked();
        }));
        // Exactly one shutter sound, so the right hand recorded without taking another photo.
        assertEquals(1, shadowOf(effects).getResourcePlaybacks(R.raw.shutter).size());
    }
}
