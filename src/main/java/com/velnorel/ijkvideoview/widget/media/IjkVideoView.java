/*
 * Hosts a GLSurfaceView drawn by a MultiFunctionRender and feeds it frames from an IjkMediaPlayer,
 * which decodes raw data pulled from a VideoCommunicator. start spawns a read thread that
 * connects, loops readFrame into decodeFrame, and disconnects once stopPlayback clears
 * mReadThread. Decoded bitmaps return through onNewFrame, which keeps the latest one, hands it to
 * the render and, while recording, to the encoder. Render settings such as magnification, VR,
 * filter, particles and read-back go straight to the render. setVideoCommunicator must be called
 * before start, because the thread uses the communicator captured at start.
 */
package com.velnorel.ijkvideoview.widget.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.velnorel.deviceshub.base.VideoCommunicator;
import com.velnorel.ijkvideoview.encoder.EncodeBitmapAndMux2Mp4;
import com.velnorel.ijkvideoview.widget.media.render.MultiFunctionRender;
import com.velnorel.ijkvideoview.widget.media.render.ParticleSystem;

import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import tv.danmaku.ijk.media.player_gx.IMediaPlayer;
import tv.danmaku.ijk.media.player_gx.IjkMediaPlayer;

/**
 * Plays the drone's video channel: a read thread hands each frame to the player, whose pictures go to the GL render
 * (magnification, VR, filter, particles) and, kept as the latest picture, to capture, recording and frame read-back.
 */
public class IjkVideoView extends FrameLayout {

    public interface OnCompressBitmapCallback {
        void onCompressFinish(boolean success);
    }

    private static final String TAG = "IjkVideoView";
    /**
     * Delivers the player's prepared callback on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MultiFunctionRender mRender;
    private GLSurfaceView mSurfaceView;
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private VideoCommunicator mVideoCommunicator;
    private IjkMediaPlayer mMediaPlayer;
    /**
     * The current read thread. It keeps looping only while this field still points at it, so
     * setting the field to null or to a newer thread ends it.
     */
    private volatile Thread mReadThread;
    /**
     * Static, so shared across all instances: the newest read thread started by any view, which
     * the next start joins before it connects.
     */
    private static Thread sLastReadThread;
    /**
     * Latest decoded picture, written from the player's frame callback and read by capture.
     */
    private volatile Bitmap mFrame;
    private volatile EncodeBitmapAndMux2Mp4 mEncoder;
    /**
     * Output size for recorded frames; startRecord sets it before mEncoder is published.
     */
    private int mRecordWidth, mRecordHeight;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRender = new MultiFunctionRender(context);
        // Builds the GL surface at once, so the render is attached before any frame arrives.
        setRender(0);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /** Puts a new GL surface in place of the old one, drawn by the multi-function render (the only render, 0). */
    public void setRender(int render) {
        if (mSurfaceView != null) {
            removeView(mSurfaceView);
        }
        mSurfaceView = new GLSurfaceView(getContext());
        // Requests an OpenGL ES 2.0 context, which the render's GLES20 calls need.
        mSurfaceView.setEGLContextClientVersion(2);
        // The same render object is reused across surfaces; its onSurfaceCreated drops the GL
        // state that belonged to the old context.
        mSurfaceView.setRenderer(mRender);
        addView(mSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setVideoCommunicator(VideoCommunicator videoCommunicator) {
        mVideoCommunicator = videoCommunicator;
    }

    /** Reads frames on its own thread until stopPlayback; a thread still ending from a stop, of any view, is waited for first. */
    public void start() {
        // If a read thread is already running, a second start does nothing until stopPlayback
        // clears the field.
        if (mReadThread != null) {
            return;
        }
        // Captured now, so later setVideoCommunicator calls do not affect this thread. It must be
        // non-null, since the thread calls connect on it.
        final VideoCommunicator communicator = mVideoCommunicator;
        // Read before this thread replaces it, so each new thread waits for the one before it. For
        // example, start, stopPlayback, start: the second thread joins the first, which
        // disconnects before the second one connects.
        final Thread previous = sLastReadThread;
        final IjkMediaPlayer player = new IjkMediaPlayer();
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final IMediaPlayer mp) {
                // Posted to the main thread, and mOnPreparedListener is read when the post runs,
                // so whichever listener is set at that moment is the one called.
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnPreparedListener != null) {
                            mOnPreparedListener.onPrepared(mp);
                        }
                    }
                });
            }
        });
        player.setOnFrameListener(new IjkMediaPlayer.OnFrameListener() {
            @Override
            public void onFrame(IMediaPlayer mp, Bitmap frame) {
                onNewFrame(frame);
            }
        });
        mMediaPlayer = player;
        // Published both as this view's thread and as the global last thread before it starts.
        mReadThread = sLastReadThread = new Thread(TAG) {
            @Override
            public void run() {
                try {
                    if (previous != null) {
                        // Waits for the previous thread to finish its loop and disconnect; if
                        // interrupted, this thread exits without ever connecting.
                        previous.join();
                    }
                } catch (InterruptedException e) {
                    return;
                }
                communicator.connect();
                // Compares identity with the volatile field. stopPlayback, or a newer thread,
                // makes this false, and the loop ends once the current readFrame returns.
                while (mReadThread == this) {
                    byte[] data = communicator.readFrame();
                    // Checked again after the read, which may block, so data arriving after
                    // stopPlayback is not passed to the released player.
                    if (data != null && mReadThread == this) {
                        player.decodeFrame(data);
                    }
                }
                // Only a thread that got past the join reaches this, so connect and disconnect
                // stay paired.
                communicator.disconnect();
            }
        };
        mReadThread.start();
    }

    public void stopPlayback() {
        // Clearing the field makes the read thread leave its loop. It still disconnects on its own
        // thread, and the next start joins that thread first.
        mReadThread = null;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    public int getmVideoWidth() {
        // Returns 0 before any start.
        return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoWidth();
    }

    public int getmVideoHeight() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getVideoHeight();
    }

    private void onNewFrame(Bitmap frame) {
        // Kept for capture; the render gets the same bitmap both for drawing and for frame
        // read-back.
        mFrame = frame;
        mRender.setFrame(frame);
        // Read once into a local, so a concurrent stopRecord cannot null it between the check and
        // addFrame.
        EncodeBitmapAndMux2Mp4 encoder = mEncoder;
        if (encoder != null && encoder.isTimeForFrame()) {
            // isTimeForFrame lets the encoder choose which frames to take. The chosen frames are
            // composed at the record size with crop and VR applied, but without the GL filter or
            // particles, since compose draws with a Canvas.
            encoder.addFrame(mRender.compose(frame, mRecordWidth, mRecordHeight, false));
        }
    }

    public void setMagnification(float magnification) {
        // Applies the same factor to both axes; 2 shows the centre half of the width and of the
        // height.
        mRender.setMagnification(magnification, magnification);
    }

    public void setMagnification(double x, double y) {
        mRender.setMagnification((float) x, (float) y);
    }

    public void setVRMode(boolean isVRMode) {
        mRender.setVRMode(isVRMode);
    }

    public void setGPUFilter(GPUImageFilter filter) {
        mRender.setFilter(filter);
    }

    public void setParticleSystem(Context context, String plistFile, int textureResourceID) {
        // A bad plist or missing asset is only logged, and the particle system already set stays
        // in place.
        try {
            mRender.setParticleSystem(new ParticleSystem(context, plistFile, textureResourceID));
        } catch (Exception e) {
            Log.e(TAG, "particle system " + plistFile, e);
        }
    }

    public void setNoneParticleSystem() {
        mRender.setParticleSystem(null);
    }

    /** callback null switches the read-back off. */
    public void setOnFrameByteBufferCallBack(MultiFunctionRender.OnFrameBufferCallback callback, int width, int height) {
        mRender.setOnFrameBufferCallback(callback, width, height);
    }

    /** Writes the picture as shown, at width x height, on its own thread; format null is JPEG. */
    public void capture(final String fileName, final int width, final int height, final int quality,
                        final Bitmap.CompressFormat format, final OnCompressBitmapCallback callback) {
        // Taken on the calling thread, so capture uses the picture current at the call even if
        // newer frames arrive meanwhile.
        final Bitmap frame = mFrame;
        new Thread(TAG + "-capture") {
            @Override
            public void run() {
                boolean success = false;
                // With no frame yet, nothing is written and the callback gets false.
                if (frame != null) {
                    try (FileOutputStream out = new FileOutputStream(fileName)) {
                        // compress returns false if it fails; the file was already opened and is
                        // closed by try-with-resources either way.
                        success = mRender.compose(frame, width, height, false)
                                .compress(format == null ? Bitmap.CompressFormat.JPEG : format, quality, out);
                    } catch (IOException e) {
                        Log.e(TAG, "capture " + fileName, e);
                    }
                }
                if (callback != null) {
                    // Called on the capture thread, not on the main thread.
                    callback.onCompressFinish(success);
                }
            }
        }.start();
    }

    /** recordSpeed: pictures taken per second of flight time (frameRate of them make one second of video). */
    public void startRecord(int width, int height, int bitRate, int frameRate, float recordSpeed, String fileName,
                            EncodeBitmapAndMux2Mp4.EncodeStatusCallback callback) {
        // Any recording in progress is stopped first, so only one encoder runs at a time.
        stopRecord();
        mRecordWidth = width;
        mRecordHeight = height;
        EncodeBitmapAndMux2Mp4 encoder = new EncodeBitmapAndMux2Mp4(width, height, bitRate, frameRate, recordSpeed, fileName, callback);
        encoder.start();
        // Published last, after the size fields and encoder.start, so onNewFrame never sees an
        // encoder without its size.
        mEncoder = encoder;
    }

    public void stopRecord() {
        EncodeBitmapAndMux2Mp4 encoder = mEncoder;
        // Cleared before stop is called, so new calls of onNewFrame stop feeding the encoder being
        // stopped.
        mEncoder = null;
        if (encoder != null) {
            encoder.stop();
        }
    }
}
