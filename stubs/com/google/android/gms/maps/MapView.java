// Stand-in for Google Maps' MapView: the map view, drawn by the plain stand-in map (no tiles, no renderer).
package com.google.android.gms.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.velnorel.standin.StandInMapView;

public class MapView extends StandInMapView {
    private final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapView(Context context, GoogleMapOptions options) {
        this(context, (AttributeSet) null);
    }

    /** The stand-in's map is there at once: the callback runs before this returns. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    protected void onMapTap(double lat, double lng) {
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(new LatLng(lat, lng));
    }

    @Override
    protected void onItemTap(Item item) {
        if (map.markerClickListener != null) map.markerClickListener.onMarkerClick((Marker) item.owner);
    }
}
