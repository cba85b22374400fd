// Stand-in for Google Maps' Polyline: lines between its points on the stand-in map.
package com.google.android.gms.maps.model;

import com.velnorel.standin.StandInMapView;

public class Polyline {
    private final StandInMapView.Item item;

    public Polyline(StandInMapView map, PolylineOptions options) {
        double[] points = new double[options.points.size() * 2];
        for (int i = 0; i < options.points.size(); i++) {
            points[i * 2] = options.points.get(i).latitude;
            points[i * 2 + 1] = options.points.get(i).longitude;
        }
        item = map.add(true, this, points, null);
    }

    public void remove() {
        item.remove();
    }
}
