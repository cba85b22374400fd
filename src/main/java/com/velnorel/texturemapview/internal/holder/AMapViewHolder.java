/*
 * Implements the holder's SDK primitives on AMap: adding, moving and removing markers, drawing one
 * polyline, setting the map type, and converting the camera. The map is fetched synchronously in
 * the constructor, which routes its map taps and marker clicks into AbstractMapViewHolder. Attach
 * and detach then drive onResume and onPause through init.
 */
package com.velnorel.texturemapview.internal.holder;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.velnorel.texturemapview.internal.MyAMapView;

import java.util.ArrayList;
import java.util.List;

/** The holder over AMap (chosen for a Chinese locale). */
public class AMapViewHolder extends AbstractMapViewHolder {
    private final MyAMapView mapView;
    private final AMap map;
    private Polyline polyline;

    public AMapViewHolder(Context context) {
        super(context);
        mapView = new MyAMapView(context);
        // Created with no saved state. The map is fetched right after, so the listeners below can
        // be registered before the constructor returns.
        mapView.onCreate(null);
        map = mapView.getMap();
        map.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                AMapViewHolder.this.onMapClick(latLng.latitude, latLng.longitude);
            }
        });
        map.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The base class's answer is handed back to AMap. False lets the SDK's own marker
                // handling run.
                return AMapViewHolder.this.onMarkerClick(marker);
            }
        });
        // Must come after mapView exists; it hooks the touch copy and the attach-driven resume and
        // pause.
        init(mapView);
    }

    private static LatLng latLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    protected Object addMarker(Location location, String title) {
        Marker marker = map.addMarker(new MarkerOptions().position(latLng(location)).title(title));
        // Location.getBearing gives 0 when the fix has no bearing, so such a marker is not
        // rotated.
        marker.setRotation(location.getBearing());
        return marker;
    }

    @Override
    protected void moveMarker(Object marker, Location location) {
        ((Marker) marker).setPosition(latLng(location));
        ((Marker) marker).setRotation(location.getBearing());
    }

    @Override
    protected void removeMarker(Object marker) {
        ((Marker) marker).remove();
    }

    @Override
    protected void drawPolyline(List<Location> locations) {
        // Removing the previous line keeps a single polyline on the map. An empty list, as sent by
        // clearDrawTrajectory, leaves an empty line.
        if (polyline != null) polyline.remove();
        List<LatLng> points = new ArrayList<>();
        for (Location location : locations) {
            points.add(latLng(location));
        }
        polyline = map.addPolyline(new PolylineOptions().addAll(points));
    }

    /** 1 standard, 2 satellite, 4 hybrid. */
    @Override
    public void setMapType(int type) {
        // AMap has no hybrid map: its satellite map stands for it.
        map.setMapType(type == 1 ? AMap.MAP_TYPE_NORMAL : AMap.MAP_TYPE_SATELLITE);
    }

    @Override
    public CameraPosition getCameraPosition() {
        // Only the target and the zoom are copied into the library's own CameraPosition.
        com.amap.api.maps.model.CameraPosition camera = map.getCameraPosition();
        CameraPosition position = new CameraPosition();
        position.lat = camera.target.latitude;
        position.lng = camera.target.longitude;
        position.zoom = camera.zoom;
        return position;
    }

    @Override
    public void moveToCameraPosition(CameraPosition cameraPosition) {
        // Jumps without animation to the given centre and zoom.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cameraPosition.lat, cameraPosition.lng), cameraPosition.zoom));
    }

    @Override
    public View getView() {
        return mapView;
    }

    @Override
    protected void onResume() {
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
    }
}
