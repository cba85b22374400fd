/*
 * Checks that a background track chosen from the flight screen's music list is merged into the
 * next video recording. The test registers a one-row MediaStore provider, opens the music chooser
 * from the MV bar and picks the track. It then records for about a second through a shadow AVC
 * encoder, and gives Robolectric's media extractor a video track for the recording and an audio
 * track for the chosen content URI. Stopping the recording is expected to replace the recorded
 * file with the muxed result and report it to the media scanner.
 */
package com.velnorel.drone.control_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.guanxukeji.videobackgroundmusicpicker.MusicChooseActivity;
import com.velnorel.drone.Constants;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.ijkvideoview.widget.media.IjkVideoView;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlActivityMusicTest {
    private StandInDrone drone;
    private ActivityController<ControlActivity> controller;

    /** MediaStore's audio: one track, "Bells", _ID 7. */
    public static class OneTrack extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query returns the same single row whatever the URI or selection, so the
            // projection p must name exactly two columns, ID then title, or MatrixCursor.addRow
            // rejects the row.
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(new Object[]{7L, "Bells"});
            return cursor;
        }
        /**
         * Type lookups and writes return null or 0 and store nothing.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        drone = DroneTestSupport.startDrone("fh", "DFSGPSProtocol");
        controller = DroneTestSupport.startFlightScreen();
    }

    @After
    public void tearDown() {
        controller.pause().stop().get().finish();
        drone.stop();
    }

    private void press(int id) {
        View button = controller.get().findViewById(id);
        // The pressed state is set around performClick to mimic a finger press for any code that
        // reads isPressed().
        button.setPressed(true);
        button.performClick();
        button.setPressed(false);
    }

    @Test
    public void chosenTrackBecomesTheRecordingsSound() throws Exception {
        // The provider is registered under MediaStore's authority before the chooser opens, so the
        // chooser's query gets the Bells row.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new OneTrack());
        press(R.id.control_bar_mv);
        // The music list button starts the chooser by intent. Robolectric only records that
        // intent, so the test builds MusicChooseActivity from it.
        press(R.id.control_bar_music_list);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MusicChooseActivity.class.getName(), chooser.getComponent().getClassName());
        MusicChooseActivity music = Robolectric.buildActivity(MusicChooseActivity.class, chooser).setup().get();
        ListView list = (ListView) ((ViewGroup) music.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount()); // "None" and the track
        assertEquals("Bells", list.getItemAtPosition(1));
        // Position 1 is Bells, with position 0 being None; the chooser is expected to finish on
        // the pick.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(music.isFinishing());

        // record as ControlActivityVideoTest does
        IjkVideoView video = controller.get().findViewById(R.id.ijk_video_view);
        // The preview has to be playing before recording is pressed.
        assertTrue(DroneTestSupport.waitUntil(10000, video::isPlaying));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(345600, 345600,
                (in, out) -> out.put(in))); // 345600 bytes: one 640 x 360 NV12 picture
        press(R.id.control_bar_mv_record_video);
        File dir = new File(Constants.getVideoPath(controller.get()));
        // One file in the video folder shows that the recording has started writing.
        assertTrue(DroneTestSupport.waitUntil(10000, () -> dir.list() != null && dir.list().length == 1));
        // That file's path keys the video track registered next. The audio track is keyed by a
        // content URI ending in 7, OneTrack's _ID.
        File recording = dir.listFiles()[0];
        // what Robolectric's MediaExtractor reads from the recording and from the chosen track
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(recording.getPath()),
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), "pictures".getBytes());
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("content://media/external/audio/media/7"),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), "bells".getBytes());
        // The condition never holds, so waitUntil just waits about 1000 ms and the recording lasts
        // that long.
        DroneTestSupport.waitUntil(1000, () -> false);
        press(R.id.control_bar_mv_record_video);

        // the merged file (Robolectric's muxer writes the samples: video, then audio) replaced the recording
        assertTrue(DroneTestSupport.waitUntil(10000, () ->
                ShadowMediaScannerConnection.getSavedPaths().contains(recording.getPath())));
        // Comparing the bytes shows that the recording's path now holds the merged samples rather
        // than the encoder's output.
        assertArrayEquals("picturesbells".getBytes(), Files.readAllBytes(recording.toPath()));
        assertEquals(1, dir.list().length); // no "_bgm" file left
    }
}
