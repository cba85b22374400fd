/*
 * Shows a full-screen black popup that plays looping tutorial clips for three calibration steps,
 * one at a time. PlayingTag records which step is loaded (-1 for none, otherwise 1 to 3), so
 * asking again for the current step does not restart it. show() resets the player and starts step
 * one, and the step methods switch clips after that. autoDismiss() starts a five-second timer on
 * the main thread that closes the window, and show, showFailText and the first two step methods
 * cancel it. Every dismissal goes through one listener that stops the player and clears the tag.
 */
package com.velnorel.drone.control_activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnorel.drone.R;
import com.yqritc.scalablevideoview.ScalableVideoView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class CompassCalibrationTutorialVideoPopupWindow {
    /**
     * Called from the skip button with this window; the click does not dismiss anything itself, so
     * the callback decides what happens.
     */
    public interface SkipCallback {
        void skip(CompassCalibrationTutorialVideoPopupWindow window);
    }
    /**
     * Cleared by show() and by the dismiss listener; set only after a clip has been handed to the
     * player.
     */
    volatile int PlayingTag = -1;
    private final PopupWindow window;
    private final Context context;
    private final View anchorView;
    private final ScalableVideoView mVideoView;
    private final TextView failText;
    private SkipCallback skipCallback;
    /**
     * Kept separately from the PopupWindow's own state; setShowing can change it without opening
     * or closing the window.
     */
    private boolean isShowing = false;

    /**
     * Index 0, 1 and 2 hold the clips for steps one, two and three; setVideoRes can overwrite the
     * entries even though the array reference is final.
     */
    private final int[] videoRes = {R.raw.calibration_video_01,
            R.raw.calibration_video_02,
            R.raw.calibration_video_03};
    private Disposable autoDismissTask;

    public CompassCalibrationTutorialVideoPopupWindow(final View anchorView) {
        this.context = anchorView.getContext();
        this.anchorView = anchorView;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_tutorial_video, null, false);
        mVideoView = popupView.findViewById(R.id.video_view);
        failText = popupView.findViewById(R.id.fail_text);
        failText.setVisibility(View.GONE);
        try {
            mVideoView.setDataSource("");
        } catch (IOException e) {
            e.printStackTrace();
        }

        popupView.findViewById(R.id.skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (skipCallback != null) skipCallback.skip(CompassCalibrationTutorialVideoPopupWindow.this);
            }
        });
        // The fourth argument makes the window focusable, so it takes key input while shown.
        window = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setOutsideTouchable(false);
        window.setTouchable(true);
        // Lets the full-screen window extend past the normal screen bounds.
        window.setClippingEnabled(false);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isShowing = false;
                try {
                    // Stop then reset puts the player back into a state where the next setRawData
                    // can load a clip; errors are printed so the tag is still cleared below.
                    mVideoView.stop();
                    mVideoView.reset();
                }catch (Exception e){
                    e.printStackTrace();
                }
                PlayingTag = -1;
            }
        });
    }

    public void autoDismiss(){
        // A second call while a timer is pending does nothing, so the five seconds count from the
        // first call, not the latest.
        if (autoDismissTask != null && !autoDismissTask.isDisposed()) return;
        // The timer fires on a background scheduler; observeOn moves dismiss() onto the main
        // thread because it touches views.
        autoDismissTask = Observable.timer(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        dismiss();
                    }
                });
    }

    public void showFailText(){
        if (autoDismissTask != null) autoDismissTask.dispose();
        failText.setVisibility(View.VISIBLE);
    }

    public void playStepOneVideo(){
        if (autoDismissTask != null) autoDismissTask.dispose();
        // The timer is cancelled even when this returns early for the step that is already loaded.
        if (PlayingTag == 1) return;
        try {
            mVideoView.setRawData(videoRes[0]);
            mVideoView.setLooping(true);
            // Playback starts only once preparation finishes; the tag is set as soon as
            // preparation is requested.
            mVideoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mVideoView.start();
                }
            });
            PlayingTag = 1;
        } catch (IOException e) {
        }
    }

    public void playStepTwoVideo(){
        if (autoDismissTask != null) autoDismissTask.dispose();
        if (PlayingTag == 2) return;
        try {
            mVideoView.setRawData(videoRes[1]);
            mVideoView.setLooping(true);
            mVideoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mVideoView.start();
                }
            });
            PlayingTag = 2;
        } catch (IOException e) {
        }
    }

    public void playStepThreeVideo(){
        // Leaves any pending auto-dismiss timer running, so a step-three clip can play while an
        // autoDismiss countdown goes on.
        if (PlayingTag == 3) return;
        try {
            mVideoView.setRawData(videoRes[2]);
            mVideoView.setLooping(true);
            mVideoView.prepareAsync(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mVideoView.start();
                }
            });
            PlayingTag = 3;
        } catch (IOException e) {
        }
    }

    public void pauseVideo(){
        // The tag stays set after pausing, so calling the same step method again returns early
        // instead of resuming.
        if (!mVideoView.isPlaying()) return;
        try {
            mVideoView.pause();
        }catch (Exception e){}
    }

    public void show(){
        if (autoDismissTask != null) autoDismissTask.dispose();
        isShowing = true;
        try {
            mVideoView.setDataSource("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The empty source above unloads any step, so step one is loaded again even if the window
        // was not dismissed in between.
        PlayingTag = -1;
        window.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        // Because the tag was just cleared, the step-one guard passes and the clip is loaded.
        playStepOneVideo();
    }

    public void dismiss(){
        // Goes through the dismiss listener, which resets the player and the flags.
        window.dismiss();
    }

    public void setSkipCallback(SkipCallback skipCallback) {
        this.skipCallback = skipCallback;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setShowing(boolean showing) {
        isShowing = showing;
    }

    public int getPlayingTag() {
        return PlayingTag;
    }

    /**
     * New clips are used the next time a step is loaded; a step that is already loaded is not
     * reloaded because of the tag check.
     */
    public void setVideoRes(int stepOne, int stepTwo, int stepThree){
        videoRes[0] = stepOne;
        videoRes[1] = stepTwo;
        videoRes[2] = stepThree;
    }
}
