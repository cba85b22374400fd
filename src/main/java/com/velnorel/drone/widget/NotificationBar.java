/*
 * Keeps one permanent message and lets temporary messages cover it for TEMPORARY_SHOW_TIME. Both
 * kinds go through show, which sets the text, the left drawable's level and the volatile copy read
 * by getShowingText. Each temporary message cancels any pending restore and posts restorePermanent
 * again. A burst of temporary messages therefore keeps the bar covered until three seconds after
 * the last one.
 */
package com.velnorel.drone.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.velnorel.drone.R;

/**
 * 通知栏：一条常驻信息；临时信息盖在它上面显示几秒，之后常驻信息恢复。
 * level 是左侧图标的 drawable level（notification_drawable_level：0 正常，1 警告，2 危险）。
 * 设置方法在 UI 线程调用，getShowingText 任何线程都可以调用。
 */
public class NotificationBar extends AppCompatTextView {

    private static final long TEMPORARY_SHOW_TIME = 3000;

    private String permanentText = "";
    private int permanentLevel;
    private boolean isShowingTemporary;
    /**
     * volatile so that getShowingText sees the latest value when it is called off the UI thread.
     */
    private volatile String showingText = "";

    private final Runnable restorePermanent = new Runnable() {
        @Override
        public void run() {
            isShowingTemporary = false;
            show(permanentText, permanentLevel);
        }
    };

    public NotificationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.notification_bar_level, 0, 0, 0);
    }

    public void setPermanentNotificationInformation(String text, int level) {
        permanentText = text;
        permanentLevel = level;
        // 临时信息显示期间只记下，到时再换回
        if (!isShowingTemporary) {
            show(text, level);
        }
    }

    public void addTemporaryInformation(String text, int level) {
        // Removing the pending restore first gives each new temporary message a full three
        // seconds.
        removeCallbacks(restorePermanent);
        isShowingTemporary = true;
        show(text, level);
        postDelayed(restorePermanent, TEMPORARY_SHOW_TIME);
    }

    public String getShowingText() {
        return showingText;
    }

    private void show(String text, int level) {
        showingText = text;
        setText(text);
        // Index 0 is the left drawable set in the constructor, and setLevel selects its look.
        getCompoundDrawables()[0].setLevel(level);
    }
}
