// Stand-in for Google Maps' CameraUpdateFactory: the camera to move to (a CameraPosition stands for the camera update).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
    public static CameraPosition newLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
