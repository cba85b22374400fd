/*
 * Wraps the Google Maps MapView so that a touch listener set on it is asked about each touch event
 * before normal dispatch, letting callers take gestures ahead of the map.
 */
package com.velnorel.texturemapview.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class MyGoogleMapView extends MapView {

    private OnTouchListener onTouchListener;

    public MyGoogleMapView(Context context) {
        super(context);
    }

    public MyGoogleMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MyGoogleMapView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public MyGoogleMapView(Context context, GoogleMapOptions googleMapOptions) {
        super(context, googleMapOptions);
    }

    @Override
    public void setOnTouchListener(OnTouchListener onTouchListener) {
        super.setOnTouchListener(onTouchListener);
        // The listener is also kept here because dispatchTouchEvent reads it; passing null clears
        // it and restores plain dispatch.
        this.onTouchListener = onTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // A true return consumes the event, so the map does not receive it.
        if (onTouchListener != null && onTouchListener.onTouch(this, motionEvent)) {
            return true;
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
