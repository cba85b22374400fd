package com.velnorel.drone.control_activity;

import static com.velnorel.drone.DroneTestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.litesuits.orm.LiteOrm;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.velnorel.drone.*;
import com.velnorel.drone.activitys.MediaSelectActivity;
import com.velnorel.drone.control_activity.fly_record.FlyRecordBean;
import com.velnorel.drone.fly_log_file_activities.FlyLogFileListActivity;
import com.velnorel.drone.widget.NotificationBar;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.rxtxprotocol.base.FrameFormat.Control;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The flight screen's notification bar, fly log, fly records, album and rocker toggle against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
public class ControlActivityRecordsTest {
    private StandInDrone drone;
    private ActivityController<ControlActivity> controller;
    private ControlActivity activity;

    @Before
    public void start() {
        drone = DroneTestSupport.startDrone("fh", "DFSGPSProtocol");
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

    @Test
    public void notificationBarShowsConnectionModeAndWarnings() {
        NotificationBar bar = activity.findViewById(R.id.notification_bar);
        String[] texts = activity.getResources().getStringArray(R.array.notification);
        // Right after setup the bar is expected to show notification text 1, and then text 19.
        assertEquals(texts[1], bar.getShowingText());
        // the stand-in locks its satellites within a second: GPS mode stands
        assertTrue(waitUntil(5000, () -> texts[19].equals(bar.getShowingText())));
        drone.flightController().setBattery(15);
        assertTrue(waitUntil(3000, () -> texts[10].equals(bar.getShowingText())));
        assertEquals(activity.getResources().getIntArray(R.array.notification_drawable_level)[10],
                bar.getCompoundDrawables()[0].getLevel());
        assertTrue(waitUntil(5000, () -> texts[19].equals(bar.getShowingText())));
        // the phone leaves the drone's Wi-Fi: telemetry stops
        drone.stop();
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(waitUntil(3000, () -> texts[0].equals(bar.getShowingText())));
    }

    @Test
    public void flyLogGrowsEveryTwoSecondsAndTheHiddenListShowsIt() throws Exception {
        File dir = new File(Constants.getFlyLogFilePath(activity));
        // An older log named with the same fixed-width date pattern sorts below any new one, so
        // newest() skips it while the file list still counts it.
        Files.write(new File(dir, "fly_log_20000101_000000.txt").toPath(), "old".getBytes());
        // The split gives more than two pieces only once the protocol marker occurs at least twice
        // with text after the second, that is after a later log entry has been appended.
        assertTrue(waitUntil(7000, () -> read(newest(dir)).split("协议：DFS").length > 2));
        assertTrue(read(newest(dir)).contains("app 启动"));

        // five taps on the settings' empty place, then a long press on the firmware dialog's text
        activity.findViewById(R.id.control_bar_setting).performClick();
        SettingPopupWindows settings = ReflectionHelpers.getField(activity, "settingPopupWindows");
        for (int i = 0; i < 5; i++) {
            settings.getContentView().findViewById(R.id.empty_place).performClick();
        }
        // The dialog's custom view holds its text as its first child, and a long press on that
        // text starts the fly log list; the list is built here from the recorded intent.
        ViewGroup custom = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.custom);
        custom.getChildAt(0).performLongClick();
        FlyLogFileListActivity list = Robolectric.buildActivity(FlyLogFileListActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView files = list.findViewById(R.id.fly_log_file_list);
        // The list has one row per file in the folder, the old one included, with the newest name
        // at position 0.
        assertEquals(dir.listFiles().length, files.getCount());
        assertEquals(newest(dir).getName(), files.getItemAtPosition(0));
        // Clicking row 0 loads that file's text into the content view.
        shadowOf(files).performItemClick(0);
        assertTrue(list.<TextView>findViewById(R.id.fly_log_file_content).getText().toString().contains("协议：DFS"));
    }

    private static File newest(File dir) {
        // Names are compared as strings, which orders the timestamped files by time because the
        // date part has a fixed width; a missing or empty folder gives null.
        File newest = null;
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (newest == null || file.getName().compareTo(newest.getName()) > 0) newest = file;
        }
        return newest;
    }

    private static String read(File file) {
        // read(null) and unreadable files both end in the catch, so polling callers get an empty
        // string and keep waiting.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) { // not written yet
            return "";
        }
    }

    @Test
    public void aFlyRecordIsSavedEveryFiveSecondsAndThePopupListsThemNewestFirst() {
        LiteOrm orm = ((MyApplication) activity.getApplication()).getLiteOrm();
        // The activity's first record is expected within the wait, at a latitude near 22.543.
        assertTrue(waitUntil(8000, () -> !orm.query(new QueryBuilder<>(FlyRecordBean.class)).isEmpty()));
        FlyRecordBean saved = orm.query(new QueryBuilder<>(FlyRecordBean.class)).get(0);
        assertEquals(22.543, saved.getFly_latitude(), 0.001);
        // A record dated 2030 is saved by hand, so a newest-first list must put it at position 0.
        FlyRecordBean later = new FlyRecordBean();
        later.setFly_data("2030-01-01 00:00:00");
        orm.save(later);

        activity.findViewById(R.id.fly_record).performClick();
        PopupWindow popup = ReflectionHelpers.getField(activity, "flyRecordPopupWindows");
        ListView records = popup.getContentView().findViewById(R.id.fly_record_list);
        assertTrue(records.getItemAtPosition(0).toString().startsWith("2030-01-01 00:00:00"));
        String first = records.getItemAtPosition(1).toString();
        // Each row is expected to start with its date and to show the latitude with six decimals,
        // as String.format("%.6f") writes it; the row text serves as the failure message.
        assertTrue(first, first.startsWith(saved.getFly_data()) && first.contains(String.format("%.6f", saved.getFly_latitude())));
        popup.getContentView().findViewById(R.id.fly_record_close).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void theAlbumListsAndOpensWhatWasPhotographedAndRecorded() {
        IjkVideoView preview = activity.findViewById(R.id.ijk_video_view);
        assertTrue(waitUntil(5000, preview::isPlaying));
        // 640 × 360 × 3 / 2 = 345600 bytes is one NV12 picture, used as both input and output size
        // of the shadow encoder, which copies input to output.
        int frame = 640 * 360 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(frame, frame, (in, out) -> out.put(in)));
        press(R.id.control_bar_record_video);
        // The condition never holds, so this waits about 1000 ms between starting and stopping the
        // recording.
        waitUntil(1000, () -> false);
        press(R.id.control_bar_record_video);
        // A one-element array lets the lambda keep the file it found, since captured locals must
        // be effectively final.
        File[] video = new File[1];
        // The wait ends once the newest video file exists and is not empty.
        assertTrue(waitUntil(5000, () -> (video[0] = newest(new File(Constants.getVideoPath(activity)))) != null && video[0].length() > 0));
        activity.findViewById(R.id.control_bar_take_picture).performClick();
        // The picture has arrived once receive_img has a drawable; the newest file in the photo
        // folder is then taken as that photo.
        assertTrue(waitUntil(8000, () -> activity.<ImageView>findViewById(R.id.receive_img).getDrawable() != null));
        File photo = newest(new File(Constants.getPhotoPath(activity)));
        // Making the video one second older than the photo fixes their order, so the album is
        // expected to list the photo at 0 and the video at 1.
        video[0].setLastModified(photo.lastModified() - 1000);

        activity.findViewById(R.id.control_bar_album).performClick();
        // The album intent is only recorded, so the activity is built from it.
        MediaSelectActivity album = Robolectric.buildActivity(MediaSelectActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        GridView grid = album.findViewById(R.id.media_grid);
        assertEquals(Arrays.asList(photo, video[0]), Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1)));
        ImageView thumbnail = grid.getChildAt(0).findViewById(R.id.media_item_thumbnail);
        assertTrue(waitUntil(3000, () -> thumbnail.getDrawable() != null));
        // Clicking the photo is expected to show it in the preview image; back is then pressed
        // before the video is clicked.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(waitUntil(3000, () -> album.<ImageView>findViewById(R.id.media_preview_image).getDrawable() != null));
        album.onBackPressed();
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The video preview is checked through its shadow: it must hold the recorded file's path
        // and be started.
        ShadowVideoView player = shadowOf((VideoView) album.findViewById(R.id.media_preview_video));
        assertEquals(video[0].getPath(), player.getVideoPath());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
    }

    private void press(int id) {
        View button = activity.findViewById(id);
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    @Test
    public void theRockerToggleShowsAndHidesTheRocker() {
        View rocker = activity.findViewById(R.id.rocker_control_panel);
        View toggle = activity.findViewById(R.id.control_bar_rocker);
        toggle.performClick();
        assertEquals(View.VISIBLE, rocker.getVisibility());
        assertTrue(waitUntil(3000, () -> (drone.flightController().control().modes & Control.ROCKER_OPEN) != 0));
        toggle.performClick();
        assertEquals(View.INVISIBLE, rocker.getVisibility());
        // Hiding the rocker is also expected to hide the emergency stop button.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.control_bar_emergency_stop).getVisibility());
        assertTrue(waitUntil(3000, () -> (drone.flightController().control().modes & Control.ROCKER_OPEN) == 0));
    }
}
