/*
 * Robolectric tests of TextureMapView's trajectory drawing and map types. While drawing mode is
 * on, a tap adds a way point only if it lies within the range limit, measured from the drone's
 * position when known and otherwise from the phone's. Each map-type code is translated separately
 * for AMap and for Google, and a Chinese default locale gives an AMap view. The map's view is a
 * StandInMapView, so the helpers tap in pixels from its centre and read its items and mapType
 * fields directly. Positions reach the map through Robolectric's shadowed LocationManager and
 * through updateDroneGPSLocation.
 */
package com.velnorel.texturemapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;

import com.amap.api.maps.AMap;
import com.google.android.gms.maps.GoogleMap;
import com.velnorel.drone.R;
import com.velnorel.standin.StandInMapView;
import com.velnorel.texturemapview.internal.MyAMapView;
import com.velnorel.texturemapview.internal.holder.AMapViewHolder;
import com.velnorel.texturemapview.internal.holder.BaseMapViewHolder;
import com.velnorel.texturemapview.internal.holder.GoogleMapViewHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TextureMapViewTest {
    /**
     * The Robolectric application supplies the strings, the location service and the context for
     * the views.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Taps the map dx, dy pixels from its centre (at zoom 17 a pixel is about 1.2 m). */
    public static void tap(TextureMapView map, float dx, float dy) {
        View view = map.getView();
        // Offsets are taken from the view's centre, so the view must be laid out first; at width 0
        // the tap would land dx, dy from the top-left corner.
        float x = view.getWidth() / 2f + dx, y = view.getHeight() / 2f + dy;
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The stand-in map's marker with this title: latitude, longitude, rotation; null if none. */
    public static double[] marker(TextureMapView map, String title) {
        // Items with line set are polylines, so only markers can match, and the first marker with
        // the title wins.
        for (StandInMapView.Item item : ((StandInMapView) map.getView()).items) {
            if (!item.line && title.equals(item.title)) return new double[]{item.points[0], item.points[1], item.rotation};
        }
        return null;
    }

    private Location at(double lat, double lng) {
        // Only latitude and longitude are set; time, accuracy and the other fields keep Location's
        // defaults.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void tapsAddWayPointsInOrderWithinTheRangeFromTheDroneOrElseThePhone() {
        TextureMapView map = new TextureMapView(context, null);
        // Robolectric does not lay out a detached view, so both the map and its inner view get
        // 800x600 by hand, which puts the centre at (400, 300).
        map.layout(0, 0, 800, 600);
        map.getView().layout(0, 0, 800, 600);
        map.openDrawTrajectoryMode(true, false);
        tap(map, 0, 0); // neither the drone's nor the phone's position is known
        // With no position to measure from, the tap is refused with the out-of-range toast rather
        // than added.
        assertTrue(map.getDrawnTrajectoryGPSLocations().isEmpty());
        assertEquals(context.getString(R.string.distance_out_of_range), ShadowToast.getTextOfLatestToast());

        // The phone's fix comes through Robolectric's shadow of the location service; the camera
        // is then centred on it, so tap offsets count from the phone.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(22.5, 113.9));
        map.cameraMoveToGPSLocation(map.getGPSLocation());
        // At latitude 22.5 a degree of longitude is about 102.9 km, so 110 m east is about
        // 0.0011°, which gives the 113.9011 checked below.
        tap(map, 100, 0); // 110 m east of the phone
        // From here on, the range is measured from the drone rather than from the phone.
        map.updateDroneGPSLocation(at(22.51, 113.9)); // the camera goes to the drone
        tap(map, 0, 300); // 360 m south of it
        // The test expects the default limit to lie between the 360 m just accepted and these 600
        // m.
        tap(map, 0, -500); // 600 m north: out of range
        // With 1000 m allowed, the tap 600 px north, about 710 m (22.5164 − 22.51 = 0.0064°), is
        // accepted.
        map.setAddMarkerRangeLimit(1000);
        tap(map, 0, -600);
        map.openDrawTrajectoryMode(false, false);
        // With drawing off, this tap adds nothing.
        tap(map, 0, -100);
        List<Location> points = map.getDrawnTrajectoryGPSLocations();
        // Three of the six taps are kept, in tap order: east of the phone, south of the drone, and
        // far north of the drone.
        assertEquals(3, points.size());
        assertEquals(113.9011, points.get(0).getLongitude(), 1e-4);
        assertEquals(22.5068, points.get(1).getLatitude(), 1e-4);
        assertEquals(22.5164, points.get(2).getLatitude(), 1e-4);
    }

    @Test
    public void mapTypeCodesAreTranslatedForEachMapAndTheLocalePicksTheMap() {
        // Each holder wraps its own StandInMapView, whose mapType field setMapType writes.
        BaseMapViewHolder aMap = new AMapViewHolder(context), google = new GoogleMapViewHolder(context);
        int[][] expected = {{1, AMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_NORMAL}, // code, AMap's type, Google's type
                {2, AMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_SATELLITE}, {4, AMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_HYBRID}};
        // Code 4 is where the two maps differ: Google gets hybrid, while AMap gets satellite.
        for (int[] type : expected) {
            aMap.setMapType(type[0]);
            google.setMapType(type[0]);
            assertEquals(type[1], ((StandInMapView) aMap.getView()).mapType);
            assertEquals(type[2], ((StandInMapView) google.getView()).mapType);
        }
        // The default locale is saved, set to China for one construction and then put back, so
        // later tests see the original.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        // A Chinese locale makes TextureMapView build its AMap-based view.
        assertTrue(new TextureMapView(context, null).getView() instanceof MyAMapView);
        Locale.setDefault(locale);
    }
}
