/*
 * Implements the holder's SDK primitives on Google Maps. It differs from the AMap holder in that
 * the GoogleMap comes asynchronously: map taps and marker clicks are wired in onMapReady, and map
 * stays null until then. The map type maps 1, 2 and 4 to normal, satellite and hybrid. As in the
 * AMap holder, init ties resume and pause to attachment.
 */
package com.velnorel.texturemapview.internal.holder;

import android.content.Context;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnorel.texturemapview.internal.MyGoogleMapView;

import java.util.ArrayList;
import java.util.List;

/** The holder over Google Maps (chosen outside a Chinese locale). */
public class GoogleMapViewHolder extends AbstractMapViewHolder {
    private final MyGoogleMapView mapView;
    /**
     * Not final because it is assigned in onMapReady; until then it is null.
     */
    private GoogleMap map;
    private Polyline polyline;

    public GoogleMapViewHolder(Context context) {
        super(context);
        mapView = new MyGoogleMapView(context);
        // Created with no saved state before the map is requested.
        mapView.onCreate(null);
        // The map's taps reach the holder once the map is ready.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // From here on the marker, polyline and camera methods have a map to work on.
                map = googleMap;
                map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        GoogleMapViewHolder.this.onMapClick(latLng.latitude, latLng.longitude);
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        return GoogleMapViewHolder.this.onMarkerClick(marker);
                    }
                });
            }
        });
        // Runs at once, before the map is ready: the touch and attach hooks need only the view.
        init(mapView);
    }

    private static LatLng latLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    protected Object addMarker(Location location, String title) {
        Marker marker = map.addMarker(new MarkerOptions().position(latLng(location)).title(title));
        // Location.getBearing gives 0 when the fix has no bearing, which leaves the marker
        // unrotated.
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
        // Removing the previous line keeps only one on the map. An empty list leaves an empty
        // line.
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
        // 4 gives hybrid, 2 gives satellite, and every other value gives normal; 3, for example,
        // shows the normal map.
        map.setMapType(type == 4 ? GoogleMap.MAP_TYPE_HYBRID : type == 2 ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public CameraPosition getCameraPosition() {
        // Only the target and the zoom go into the library's CameraPosition, which is freshly
        // built each time.
        com.google.android.gms.maps.model.CameraPosition camera = map.getCameraPosition();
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
        // Called when the view is attached, through the listener set in init.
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
