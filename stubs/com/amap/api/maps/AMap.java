// Stand-in for AMap's AMap: the map's markers, polylines, camera, type and click listeners, held by the stand-in map view.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.velnorel.standin.StandInMapView;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1, MAP_TYPE_SATELLITE = 2;
    private final StandInMapView view;
    OnMapClickListener mapClickListener;
    OnMarkerClickListener markerClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    AMap(StandInMapView view) {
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
     * This stub gives only centre and zoom; AMap's CameraPosition also carries tilt and bearing.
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
