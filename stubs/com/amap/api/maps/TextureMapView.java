// Stand-in for AMap's TextureMapView: the map view, drawn by the plain stand-in map (no tiles, no renderer).
package com.amap.api.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.velnorel.standin.StandInMapView;

public class TextureMapView extends StandInMapView {
    private final AMap map = new AMap(this);

    public TextureMapView(Context context) {
        this(context, null);
    }

    public TextureMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextureMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AMap getMap() {
        return map;
    }

    @Override
    protected void onMapTap(double lat, double lng) {
        if (map.mapClickListener != null) map.mapClickListener.onMapClick(new LatLng(lat, lng));
    }

    @Override
    protected void onItemTap(Item item) {
        // The listener's boolean result is dropped here; in AMap, false lets the map's default
        // marker-click handling follow.
        if (map.markerClickListener != null) map.markerClickListener.onMarkerClick((Marker) item.owner);
    }
}
