// Stand-in for Google Maps' GoogleMapOptions: options of a new MapView; the stand-in map has none to set.
package com.google.android.gms.maps;

public class GoogleMapOptions {
}
