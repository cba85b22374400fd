// Stand-in for AMap's CameraUpdateFactory: the camera to move to (a CameraPosition stands for the camera update).
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraPosition newLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
