/*
 * Drives PlayActivity's Play button in several cases: permissions already granted, missing and
 * then granted, or refused, and GPS on or off. Each case checks which activity, if any, starts
 * next. tapPlay resumes the activity without attaching a window. answer() plays the AcpActivity
 * that Play launched, checks the four permissions it asks for, and feeds back one result for all
 * of them.
 */
package com.velnorel.drone.activitys;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.mylhyl.acp.AcpActivity;
import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.R;
import com.velnorel.drone.control_activity.ControlActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play's permission request: the Play button asks for what is missing and opens the flight screen once all is granted. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityPermissionTest {
    /**
     * The order matters, because answer() compares the requested array with this one element by
     * element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void gpsOn() {
        DevicesUtil.setDevicesHost(app, "127.0.0.1"); // Play finds the module once granted
        // Every test starts with the GPS provider enabled. grantedButGpsOffAsksToTurnLocationOn
        // turns it off again.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private void tapPlay() {
        // Resumed without a window, so the protocol matching of onAttachedToWindow does not run.
        Robolectric.buildActivity(PlayActivity.class).create().start().resume().get().findViewById(R.id.play_btn).performClick();
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started, as after a refusal or when the GPS dialog shows
        // instead.
        return next == null ? null : next.getComponent().getClassName();
    }

    /** Answers the permission activity that Play started; returns it. */
    private AcpActivity answer(boolean grant) {
        Intent ask = shadowOf(app).getNextStartedActivity();
        // When anything is missing, Play must start the permission activity rather than
        // ControlActivity.
        assertEquals(AcpActivity.class.getName(), ask.getComponent().getClassName());
        AcpActivity acp = Robolectric.buildActivity(AcpActivity.class, ask).setup().get();
        String[] requested = shadowOf(acp).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(PERMISSIONS, requested);
        // Drops the intent queued by the permission request itself, so nextStarted then sees only
        // what follows the answer.
        shadowOf(app).clearNextStartedActivities(); // the system's permission dialog
        int[] results = new int[requested.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting through the shadow as well means a later permission check finds the permissions
        // held, not just reported in the results array.
        if (grant) shadowOf(app).grantPermissions(requested);
        // Passes request code 1 with one result per requested permission, all granted or all
        // denied.
        acp.onRequestPermissionsResult(1, requested, results);
        return acp;
    }

    @Test
    public void grantedPermissionsOpenTheFlightScreenAtOnce() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        tapPlay();
        // With everything granted beforehand, no permission activity appears, and ControlActivity
        // is the very next start.
        assertEquals(ControlActivity.class.getName(), nextStarted());
    }

    @Test
    public void grantedButGpsOffAsksToTurnLocationOn() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app).grantPermissions(PERMISSIONS);
        tapPlay();
        // Nothing starts while GPS is off. A dialog is showing instead.
        assertNull(nextStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void permissionsGrantedWhenAskedOpenTheFlightScreen() {
        tapPlay();
        // The permission activity finishes itself after it gets the answer.
        assertTrue(answer(true).isFinishing());
        assertEquals(ControlActivity.class.getName(), nextStarted());
    }

    @Test
    public void refusedPermissionsKeepPlayOpen() {
        tapPlay();
        assertTrue(answer(false).isFinishing());
        // A refusal starts nothing, so Play stays open.
        assertNull(nextStarted());
    }
}
