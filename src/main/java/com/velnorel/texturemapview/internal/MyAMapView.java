/*
 * Wraps the AMap texture map view so that a touch listener set on it is asked about each touch
 * event before the map view dispatches it.
 */
package com.velnorel.texturemapview.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.amap.api.maps.TextureMapView;

public class MyAMapView extends TextureMapView {

    private OnTouchListener onTouchListener;

    public MyAMapView(Context context) {
        super(context);
    }

    public MyAMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyAMapView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A true return consumes the event, and the map never sees it; with no listener, or a
        // false return, normal dispatch runs.
        if (onTouchListener != null && onTouchListener.onTouch(this, motionEvent)) {
            return true;
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
