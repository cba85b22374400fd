/*
 * A LinearLayout that plays a pop-in animation when made visible and a pop-out animation when
 * hidden or removed from layout. It does this only after its first layout pass, so visibility
 * changes made while the view is still being set up take effect without any animation.
 */
package com.velnorel.drone.control_activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.velnorel.drone.R;

public class AnimationLinearLayout extends LinearLayout {
    /**
     * False until the first onLayout call and never reset afterwards, so animations stay enabled
     * for the rest of the view's life.
     */
    private boolean isLayout;

    public AnimationLinearLayout(Context context) {
        super(context);
    }

    public AnimationLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AnimationLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        isLayout = true;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Skips the animation before the first layout, when the view has no size to animate.
        if (!isLayout) return;
        Animation animation;
        if (visibility == VISIBLE) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_in);
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_gone);
        }
        startAnimation(animation);
    }
}
