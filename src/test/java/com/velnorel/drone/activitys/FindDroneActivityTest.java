/*
 * Saves two flight records to the app's LiteOrm database, then opens FindDroneActivity and checks
 * that the drone marker and the map camera both sit on the record saved last.
 */
package com.velnorel.drone.activitys;

import static org.junit.Assert.assertArrayEquals;

import com.velnorel.drone.MyApplication;
import com.velnorel.drone.R;
import com.velnorel.drone.control_activity.fly_record.FlyRecordBean;
import com.velnorel.texturemapview.TextureMapView;
import com.velnorel.texturemapview.TextureMapViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FindDroneActivityTest {

    /**
     * Sets only latitude and longitude on the record; every other field keeps its default value.
     */
    private static void save(double lat, double lng) {
        FlyRecordBean record = new FlyRecordBean();
        record.setFly_latitude(lat);
        record.setFly_longitude(lng);
        ((MyApplication) RuntimeEnvironment.getApplication()).getLiteOrm().save(record);
    }

    @Test
    public void showsTheNewestRecordedDronePosition() {
        save(22.5430, 113.9520);
        save(22.5461, 113.9488);
        FindDroneActivity activity = Robolectric.buildActivity(FindDroneActivity.class).setup().get();
        TextureMapView map = activity.findViewById(R.id.map);
        // The marker is read as latitude, longitude and a third value that must be 0, compared
        // within 1e-9. The older record at 22.5430, 113.9520 must not be the one shown.
        assertArrayEquals(new double[]{22.5461, 113.9488, 0}, TextureMapViewTest.marker(map, "drone"), 1e-9);
        assertArrayEquals(new double[]{22.5461, 113.9488},
                new double[]{map.getCameraPosition().lat, map.getCameraPosition().lng}, 1e-9);
    }
}
