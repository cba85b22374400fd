// Stand-in for the ScalableVideoView library (com.yqritc.scalablevideoview.ScalableVideoView): a
// TextureView that plays through android.media.MediaPlayer. The player is made on the first data
// source (reset on the next ones), draws on the view's surface once it exists, and is released
// when the view leaves the window.
package com.yqritc.scalablevideoview;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Calls to setLooping, prepareAsync, start, stop, reset, pause and isPlaying go straight to the
 * player, so setDataSource or setRawData must run before them, and again after the view leaves the
 * window, or they reach a null player; this stub ignores surface size changes.
 */
public class ScalableVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mMediaPlayer;

    public ScalableVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initializeMediaPlayer() {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            setSurfaceTextureListener(this);
            if (isAvailable()) {
                mMediaPlayer.setSurface(new Surface(getSurfaceTexture()));
            }
        } else {
            mMediaPlayer.reset();
        }
    }

    public void setDataSource(String path) throws IOException {
        initializeMediaPlayer();
        mMediaPlayer.setDataSource(path);
    }

    public void setRawData(int id) throws IOException {
        AssetFileDescriptor afd = getResources().openRawResourceFd(id);
        try {
            initializeMediaPlayer();
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }

    public void setLooping(boolean looping) {
        mMediaPlayer.setLooping(looping);
    }

    public void prepareAsync(MediaPlayer.OnPreparedListener listener) {
        mMediaPlayer.setOnPreparedListener(listener);
        mMediaPlayer.prepareAsync();
    }

    public void start() {
        mMediaPlayer.start();
    }

    public void stop() {
        mMediaPlayer.stop();
    }

    public void reset() {
        mMediaPlayer.reset();
    }

    public void pause() {
        mMediaPlayer.pause();
    }

    public boolean isPlaying() {
        return mMediaPlayer.isPlaying();
    }

    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(new Surface(surface));
        }
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
