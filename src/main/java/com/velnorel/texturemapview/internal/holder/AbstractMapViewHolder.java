/*
 * Keeps the map state that both SDK holders share and turns raw map taps into way points, around
 * points or plain clicks, depending on which mode is on. Subclasses build their map view, call
 * init, and report taps through onMapClick and marker clicks through onMarkerClick. This class
 * calls back into the subclass's addMarker, moveMarker, removeMarker and drawPolyline to show its
 * state. Way points and their markers sit in two parallel lists. The drone, home and around
 * markers are created on their first placement and moved after that.
 */
package com.velnorel.texturemapview.internal.holder;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.velnorel.drone.R;
import com.velnorel.texturemapview.TextureMapView;

import java.util.ArrayList;
import java.util.List;

/**
 * What both holders share: way points, around point, drone and home point are kept as the Locations handed in (way
 * points in the order they were tapped); the subclass shows them on its SDK's map, reports the map's taps and marker
 * clicks here, and is told to resume and pause its map as the view is attached and detached.
 */
public abstract class AbstractMapViewHolder implements BaseMapViewHolder {
    private final Context context;
    /**
     * wayPoints and wayPointMarkers are parallel: index i in one matches index i in the other.
     * addWayPoint and clearDrawTrajectory are the only places that change them, and they change
     * both lists together.
     */
    private final List<Location> wayPoints = new ArrayList<>();
    private final List<Object> wayPointMarkers = new ArrayList<>();
    /**
     * Each marker is null until it is first placed; place then creates it, and later calls move
     * it.
     */
    private Object droneMarker, rthMarker, aroundPointMarker;
    private Location droneLocation, aroundPoint;
    private boolean drawTrajectoryMode, addAroundPointMode;
    /**
     * Compared with Location.distanceTo, which is in metres.
     */
    private int addMarkerRangeLimit = 500; // metres from the drone (the phone before the drone has a fix)
    /**
     * A private copy of the latest touch, which is what the intercept callback receives along with
     * a tap.
     */
    private MotionEvent lastTouch;
    private OnMarkerClickListener wayPointMarkerClickListener, aroundPointMarkerClickListener;
    private OnInterceptAddPointCallback interceptAddPointCallback;
    private TextureMapView.OnAddPointListener onAddPointListener;
    private View.OnClickListener onClickListener;

    protected AbstractMapViewHolder(Context context) {
        this.context = context;
    }

    /** Called by the subclass once its map view exists. */
    protected void init(View mapView) {
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The framework reuses its event after dispatch, so a copy is obtained, and the
                // previous copy is recycled back to the pool.
                if (lastTouch != null) lastTouch.recycle();
                lastTouch = MotionEvent.obtain(event);
                // Returning false leaves the touch to the map, so panning and taps still work.
                return false;
            }
        });
        mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Ties the SDK map's resume and pause to window attachment, so callers of the view
                // never make these calls.
                onResume();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                onPause();
            }
        });
    }

    /** A marker at the location, turned to its bearing. */
    protected abstract Object addMarker(Location location, String title);

    protected abstract void moveMarker(Object marker, Location location);

    protected abstract void removeMarker(Object marker);

    protected abstract void drawPolyline(List<Location> locations);

    protected abstract void onResume();

    protected abstract void onPause();

    protected void onMapClick(double latitude, double longitude) {
        Location location = new Location("");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (drawTrajectoryMode) {
            // A callback that returns true drops the tap silently: no toast and no point.
            if (interceptAddPointCallback != null && interceptAddPointCallback.onInterceptAddPointEvent(lastTouch)) {
                return;
            }
            // The drone's position comes first, then the phone's last GPS fix. For example, with
            // the limit at 500 and a tap 620 m from the drone, the toast shows and no point is
            // added.
            Location from = droneLocation != null ? droneLocation : getGPSLocation();
            // Having neither position also refuses the point.
            if (from == null || from.distanceTo(location) > addMarkerRangeLimit) {
                Toast.makeText(context, R.string.distance_out_of_range, Toast.LENGTH_SHORT).show();
                return;
            }
            addWayPoint(location);
            // The index is zero-based, so the third point is reported as 2 while its marker is
            // titled "3".
            if (onAddPointListener != null) onAddPointListener.onAddPoint(location, wayPoints.size() - 1);
        } else if (addAroundPointMode) {
            setAroundPointGPSLocation(location);
        } else if (onClickListener != null) {
            onClickListener.onClick(getView());
        }
    }

    protected boolean onMarkerClick(Object marker) {
        // indexOf relies on equals on the SDK marker the subclass passes in, which is the same
        // object addMarker returned.
        int index = wayPointMarkers.indexOf(marker);
        // A way-point marker with no listener falls through to the around-point check and then
        // returns false.
        if (index >= 0 && wayPointMarkerClickListener != null) {
            return wayPointMarkerClickListener.onMarkerClick(wayPoints.get(index), index);
        }
        if (marker == aroundPointMarker && aroundPointMarkerClickListener != null) {
            // The around point is single, so its index is always 0.
            return aroundPointMarkerClickListener.onMarkerClick(aroundPoint, 0);
        }
        return false;
    }

    private void addWayPoint(Location location) {
        wayPoints.add(location);
        wayPointMarkers.add(addMarker(location, String.valueOf(wayPoints.size())));
        // The whole line is redrawn through every way point after each addition.
        drawPolyline(wayPoints);
    }

    private Object place(Object marker, Location location, String title) {
        // Returns the marker to store: a new one the first time, otherwise the same one after it
        // has been moved.
        if (marker == null) return addMarker(location, title);
        moveMarker(marker, location);
        return marker;
    }

    @Override
    public void setDrawnTrajectoryGPSLocations(List<Location> locations) {
        // Clearing first means the given list replaces the current points rather than adding to
        // them.
        clearDrawTrajectory();
        for (Location location : locations) {
            addWayPoint(location);
        }
    }

    @Override
    public List<Location> getDrawnTrajectoryGPSLocations() {
        // A copy, so callers cannot change the list, but the Location objects are the ones held
        // here.
        return new ArrayList<>(wayPoints);
    }

    @Override
    public void openDrawTrajectoryMode(boolean open, boolean clear) {
        drawTrajectoryMode = open;
        // Clearing does not depend on open, so a trajectory can be cleared while the mode is being
        // turned off.
        if (clear) clearDrawTrajectory();
    }

    @Override
    public void clearDrawTrajectory() {
        for (Object marker : wayPointMarkers) {
            removeMarker(marker);
        }
        wayPointMarkers.clear();
        wayPoints.clear();
        // Redrawing with the now-empty list takes the old line off the map.
        drawPolyline(wayPoints);
    }

    /** The phone's last GPS fix; null without one (or without the location permission). */
    @Override
    public Location getGPSLocation() {
        try {
            // Reads only the GPS provider's cached fix; no new fix is requested. A missing
            // location permission throws SecurityException, caught below.
            return ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    @Override
    public void cameraMoveToGPSLocation(Location gpsLocation) {
        CameraPosition position = new CameraPosition();
        position.lat = gpsLocation.getLatitude();
        position.lng = gpsLocation.getLongitude();
        // Fixed street-level zoom, whatever the current zoom is.
        position.zoom = 17;
        moveToCameraPosition(position);
    }

    @Override
    public void clearAroundPoint() {
        if (aroundPointMarker != null) removeMarker(aroundPointMarker);
        aroundPointMarker = null;
        aroundPoint = null;
    }

    @Override
    public void setAroundPointGPSLocation(Location location) {
        aroundPointMarker = place(aroundPointMarker, location, "around");
        aroundPoint = location;
    }

    @Override
    public Location getAroundPointGPSLocation() {
        return aroundPoint;
    }

    /** The first fix also brings the camera to the drone. */
    @Override
    public void updateDroneGPSLocation(Location location) {
        // droneMarker is null only before the first update, so later fixes move the marker without
        // moving the camera.
        if (droneMarker == null) cameraMoveToGPSLocation(location);
        droneMarker = place(droneMarker, location, "drone");
        droneLocation = location;
    }

    @Override
    public void updateRTHLocation(Location location) {
        // The home location itself is not kept; only its marker is.
        rthMarker = place(rthMarker, location, "home");
    }

    @Override
    public void openAddAroundPointMode(boolean open) {
        addAroundPointMode = open;
    }

    @Override
    public void setAddMarkerRangeLimit(int value) {
        addMarkerRangeLimit = value;
    }

    @Override
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void setOnWayPointMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        wayPointMarkerClickListener = onMarkerClickListener;
    }

    @Override
    public void setOnAroundPointMarkerClickListener(OnMarkerClickListener onMarkerClickListener) {
        aroundPointMarkerClickListener = onMarkerClickListener;
    }

    @Override
    public void setOnInterceptAddPointCallback(OnInterceptAddPointCallback interceptAddPointCallback) {
        this.interceptAddPointCallback = interceptAddPointCallback;
    }

    @Override
    public void setOnAddPointListener(TextureMapView.OnAddPointListener onAddPointListener) {
        this.onAddPointListener = onAddPointListener;
    }
}
