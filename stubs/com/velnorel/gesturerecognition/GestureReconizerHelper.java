// Stands in for the gesture-recognition module: no gesture model can be had here, so a raised hand is found by the
// share of skin-coloured pixels in the frame. A hand in the left half means photo, in the right half video; each
// gesture is reported once until the hand goes.
package com.velnorel.gesturerecognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public class GestureReconizerHelper {

    public interface ReconizeResultCallback {
        void photo();

        void video();
    }

    private final ReconizeResultCallback callback;
    private int lastGesture; // 0 none, 1 photo, 2 video

    public GestureReconizerHelper(Context context, ReconizeResultCallback callback) {
        this.callback = callback;
    }

    /** minShare: the share of a half's pixels that must be skin-coloured for a hand there. */
    public void process(Context context, Bitmap frame, float minShare) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        int left = 0, right = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (isSkin(pixels[i])) {
                if (i % w < w / 2) {
                    left++;
                } else {
                    right++;
                }
            }
        }
        int hand = Math.max(left, right);
        int gesture = hand < minShare * pixels.length / 2 ? 0 : (left >= right ? 1 : 2);
        if (gesture != 0 && gesture != lastGesture) {
            if (gesture == 1) {
                callback.photo();
            } else {
                callback.video();
            }
        }
        lastGesture = gesture;
    }

    // A common RGB rule for skin under daylight.
    private static boolean isSkin(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        return r > 95 && g > 40 && b > 20 && r - g > 15 && r > b && r - Math.min(g, b) > 15;
    }
}
