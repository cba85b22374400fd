// Stand-in for Google Maps' GoogleMap: the map's markers, polylines, camera, type and click listeners, held by the stand-in map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.velnorel.standin.StandInMapView;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2, MAP_TYPE_HYBRID = 4;
    private final StandInMapView view;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    GoogleMap(StandInMapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(view, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(view, options);
    }

    public void moveCamera(CameraPosition update) {
        view.moveCamera(update.target.latitude, update.target.longitude, update.zoom);
    }

    /**
     * This stub gives only centre and zoom; Google Maps' CameraPosition also carries tilt and
     * bearing.
     */
    public CameraPosition getCameraPosition() {
        return new CameraPosition(new LatLng(view.lat, view.lng), view.zoom);
    }

    public void setMapType(int type) {
        view.mapType = type;
        view.invalidate();
    }

    public int getMapType() {
        return view.mapType;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
