// Stand-in for the RangeSeekBar library (com.jaygoo.widget.RangeSeekBar): a single-thumb seek bar
// over 0..100 drawn with Canvas; a touch drags the thumb and the listener is told each change.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Here the bar has one thumb over a fixed range of 0 to 100, with no range mode, no way to set the
 * minimum or maximum, and no styling attributes read. The RangeSeekBar library offers a two-thumb
 * range mode and a settable minimum and maximum. In this stub, onRangeChanged always passes 100 as
 * rightValue, and isLeft is always true.
 */
public class RangeSeekBar extends View {
    private static final float MIN = 0, MAX = 100;
    protected boolean vertical;
    private float value = MIN;
    private OnRangeChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        setValue(progress, false);
    }

    private void setValue(float v, boolean isFromUser) {
        value = Math.max(MIN, Math.min(MAX, v));
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, value, MAX, isFromUser);
        }
    }

    private float thumbRadius() {
        return Math.min(getWidth(), getHeight()) / 2f * 0.8f;
    }

    /** Length of the track along the bar; the thumb's centre stays a radius inside each end. */
    private float trackLength() {
        return (vertical ? getHeight() : getWidth()) - 2 * thumbRadius();
    }

    @Override protected void onDraw(Canvas canvas) {
        float r = thumbRadius();
        float pos = r + (value - MIN) / (MAX - MIN) * trackLength();
        float across = (vertical ? getWidth() : getHeight()) / 2f;
        float end = r + trackLength();
        if (vertical) { // minimum at the bottom
            canvas.rotate(-90, getWidth() / 2f, getHeight() / 2f);
            canvas.translate((getWidth() - getHeight()) / 2f, (getHeight() - getWidth()) / 2f);
        }
        paint.setStrokeWidth(r / 2);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(pos, across, end, across, paint);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
        canvas.drawLine(r, across, pos, across, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(pos, across, r, paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float along = vertical ? getHeight() - event.getY() : event.getX();
        float v = MIN + (along - thumbRadius()) / trackLength() * (MAX - MIN);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.onStartTrackingTouch(this, true);
                setValue(v, true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setValue(v, true);
                return true;
            case MotionEvent.ACTION_UP:
                setValue(v, true);
                // fall through
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this, true);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
