// Stand-in for the video background-music picker library
// (com.guanxukeji.videobackgroundmusicpicker.BGMPicker): MusicChooseActivity keeps the chosen
// audio track; coverVideoBGM remuxes a recorded video with that track (MediaExtractor/MediaMuxer).
package com.guanxukeji.videobackgroundmusicpicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;

import java.nio.ByteBuffer;

public class BGMPicker {
    public interface CoverBGMCallback {
        void onResult(boolean isSuccess, String reason);

        void onCancel();
    }

    static final String PREFS = "bgm_picker";
    static final String KEY_TRACK = "track_uri";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void launchMusicChooseActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MusicChooseActivity.class));
    }

    public static boolean isOpenBGMMode(Context context) {
        return prefs(context).contains(KEY_TRACK);
    }

    /** Writes outputPath on a worker thread: the video track of inputPath, the chosen track's audio cut to the video's length. */
    public static void coverVideoBGM(Context context, final String inputPath, final String outputPath, final CoverBGMCallback callback) {
        final Context app = context.getApplicationContext();
        final String track = prefs(app).getString(KEY_TRACK, null);
        new Thread(new Runnable() {
            @Override public void run() {
                MediaExtractor video = new MediaExtractor();
                MediaExtractor audio = new MediaExtractor();
                MediaMuxer muxer = null;
                String failure = null;
                try {
                    video.setDataSource(inputPath);
                    audio.setDataSource(app, Uri.parse(track), null);
                    MediaFormat videoFormat = selectTrack(video, "video/");
                    MediaFormat audioFormat = selectTrack(audio, "audio/");
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                    int videoTrack = muxer.addTrack(videoFormat);
                    int audioTrack = muxer.addTrack(audioFormat);
                    muxer.start();
                    long videoEnd = copySamples(video, muxer, videoTrack, Long.MAX_VALUE);
                    copySamples(audio, muxer, audioTrack, videoEnd);
                    muxer.stop();
                } catch (Exception e) {
                    failure = e.toString();
                }
                video.release();
                audio.release();
                if (muxer != null) {
                    try {
                        muxer.release(); // stops a muxer left started, which throws when it holds no samples
                    } catch (IllegalStateException ignored) {
                    }
                }
                callback.onResult(failure == null, failure == null ? "" : failure);
            }
        }).start();
    }

    private static MediaFormat selectTrack(MediaExtractor extractor, String mimePrefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith(mimePrefix)) {
                extractor.selectTrack(i);
                return format;
            }
        }
        throw new IllegalArgumentException("no " + mimePrefix + " track");
    }

    /** Copies the selected track's samples up to endUs; returns the last sample's time. */
    private static long copySamples(MediaExtractor extractor, MediaMuxer muxer, int track, long endUs) {
        ByteBuffer buffer = ByteBuffer.allocate(4 << 20);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long last = 0;
        while ((info.size = extractor.readSampleData(buffer, 0)) >= 0 && extractor.getSampleTime() <= endUs) {
            info.offset = 0;
            info.presentationTimeUs = last = extractor.getSampleTime();
            info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            muxer.writeSampleData(track, buffer, info);
            extractor.advance();
        }
        return last;
    }
}
