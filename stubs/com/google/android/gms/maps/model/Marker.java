// Stand-in for Google Maps' Marker: a dot on the stand-in map, turned by its rotation (degrees clockwise from north).
package com.google.android.gms.maps.model;

import com.velnorel.standin.StandInMapView;

public class Marker {
    private final StandInMapView.Item item;

    public Marker(StandInMapView map, MarkerOptions options) {
        item = map.add(false, this, new double[]{options.position.latitude, options.position.longitude}, options.title);
    }

    public void setPosition(LatLng position) {
        item.points = new double[]{position.latitude, position.longitude};
        item.changed();
    }

    public void setRotation(float rotation) {
        item.rotation = rotation;
        item.changed();
    }

    public void remove() {
        item.remove();
    }
}
