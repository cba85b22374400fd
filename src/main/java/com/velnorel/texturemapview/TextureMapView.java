/*
 * Picks one map holder when the view is built, from the default locale's language, adds that
 * holder's map view to fill this frame, and forwards the BaseMapViewHolder calls to it. Only the
 * click listener is wrapped, so that listeners see this view rather than the inner map view. The
 * holder resumes and pauses its map through its own attach listener, so the owner of the view only
 * has to call onDestroy. syncCameraPosition and copyMarkerAndPolyline let one TextureMapView
 * mirror another through the same getters and setters that callers use.
 */
package com.velnorel.texturemapview;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.velnorel.texturemapview.internal.holder.AMapViewHolder;
import com.velnorel.texturemapview.internal.holder.BaseMapViewHolder;
import com.velnorel.texturemapview.internal.holder.GoogleMapViewHolder;

import java.util.List;
import java.util.Locale;

/**
 * The map of the layouts: AMap for a Chinese locale, Google Maps elsewhere. The map resumes and pauses with this view's
 * attachment by itself; callers only call onDestroy.
 */
public class TextureMapView extends FrameLayout implements BaseMapViewHolder {

    /** Told of each way point that a tap adds, with its index. */
    public interface OnAddPointListener {
        void onAddPoint(Location location, int index);
    }

    private final BaseMapViewHolder holder;

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Locale.CHINESE has the language "zh", so every default locale in that language (zh_CN,
        // zh_TW and so on) gets AMap. The choice is made once and never changes for the life of
        // this view.
        holder = Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage())
                ? new AMapViewHolder(context) : new GoogleMapViewHolder(context);
        // The holder's view is the only child. getView returns that inner view, not this frame.
        addView(holder.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Takes the other map's camera, its zoom changed by zoomDelta. */
    public void syncCameraPosition(TextureMapView other, float zoomDelta) {
        // Both holders build a fresh CameraPosition on each call, so changing its zoom here does
        // not move the other map.
        CameraPosition position = other.getCameraPosition();
        // For example, if the other map is at zoom 15 and zoomDelta is -2, this map shows the same
        // centre at zoom 13.
        position.zoom += zoomDelta;
        moveToCameraPosition(position);
    }

    /** Shows the other map's way points (the same Locations), their line and its around point. */
    public void copyMarkerAndPolyline(TextureMapView other) {
        // The getter returns a copy of the list, and the setter clears this map's way points
        // before adding them back in order. The Location objects themselves are shared between the
        // two maps.
        setDrawnTrajectoryGPSLocations(other.getDrawnTrajectoryGPSLocations());
        // Clearing when the other map has no around point keeps an earlier one from staying on
        // this map.
        if (other.getAroundPointGPSLocation() == null) {
            clearAroundPoint();
        } else {
            setAroundPointGPSLocation(other.getAroundPointGPSLocation());
        }
    }

    /** A tap on the map that adds no point is a click on this view (which carries the layout's id). */
    @Override
    public void setOnClickListener(final OnClickListener onClickListener) {
        // A null listener is passed on as null, so the holder stops reporting plain taps.
        // Otherwise the holder's callback, which receives the inner map view, is redirected to
        // this frame.
        holder.setOnClickListener(onClickListener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickListener.onClick(TextureMapView.this);
            }
        });
    }

    @Override
    public void setMapType(int type) {
        holder.setMapType(type);
    }

    @Override
    public void moveToCameraPosition(CameraPosition cameraPosition) {
        holder.moveToCameraPosition(cameraPosition);
    }

    @Override
    public CameraPosition getCameraPosition() {
        return holder.getCameraPosition();
    }

    @Override
    public void setDrawnTrajectoryGPSLocations(List<Location> locations) {
        holder.setDrawnTrajectoryGPSLocations(locations);
    }

    @Override
    public List<Location> getDrawnTrajectoryGPSLocations() {
        return holder.getDrawnTrajectoryGPSLocations();
    }

    @Override
    public void openDrawTrajectoryMode(boolean open, boolean clear) {
        holder.openDrawTrajectoryMode(open, clear);
    }

    @Override
    public Location getGPSLocation() {
        return holder.getGPSLocation();
    }

    @Override
    public void cameraMoveToGPSLocation(Location gpsLocation) {
        holder.cameraMoveToGPSLocation(gpsLocation);
    }

    @Override
    public void clearAroundPoint() {
        holder.clearAroundPoint();
    }

    @Override
    public void setAroundPointGPSLocation(Location location) {
        holder.setAroundPointGPSLocation(location);
    }

    @Override
    public Location getAroundPointGPSLocation() {
        return holder.getAroundPointGPSLocation();
    }

    @Override
    public void updateDroneGPSLocation(Location location) {
        holder.updateDroneGPSLocation(location);
    }

    @Override
    public void updateRTHLocation(Location location) {
        holder.updateRTHLocation(location);
    }

    @Override
    public void openAddAroundPointMode(boolean open) {
        holder.openAddAroundPointMode(open);
    }

    @Override
    public void setAddMarkerRangeLimit(int value) {
        holder.setAddMarkerRangeLimit(value);
    }

    @Override
    public void clearDrawTrajectory() {
        holder.clearDrawTrajectory();
    }

    @Override
    public void setOnWayPointMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        holder.setOnWayPointMarkerClickListener(onMarkerClickListener);
    }

    @Override
    public void setOnAroundPointMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        holder.setOnAroundPointMarkerClickListener(onMarkerClickListener);
    }

    @Override
    public void setOnInterceptAddPointCallback(OnInterceptAddPointCallback interceptAddPointCallback) {
        holder.setOnInterceptAddPointCallback(interceptAddPointCallback);
    }

    @Override
    public void setOnAddPointListener(OnAddPointListener onAddPointListener) {
        holder.setOnAddPointListener(onAddPointListener);
    }

    @Override
    public View getView() {
        // Returns the holder's SDK map view, which is the child of this frame and not the frame
        // itself.
        return holder.getView();
    }

    @Override
    public void onDestroy() {
        // Destroying is not tied to attachment the way resume and pause are, so the owner must
        // call this once the view is no longer used.
        holder.onDestroy();
    }
}
