/*
 * Runs PlayActivity against a StandInDrone started on loopback and checks what appears once it
 * reaches the module: the firmware text for the fh and mr100 modules, and, on mobile data, a
 * network dialog whose negative button closes the activity. Each test starts one drone through
 * DroneTestSupport. stopDrone stops that drone and releases the devices after each test.
 */
package com.velnorel.drone.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velnorel.drone.DevicesUtil;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The launcher's matching against the stand-in drone. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityDroneLinkTest {
    /**
     * Every test assigns this, and stopDrone relies on it.
     */
    private StandInDrone drone;

    @After
    public void stopDrone() {
        drone.stop();
        DevicesUtil.releaseDevices();
    }

    private String firmwareShown(String module, String protocolName) {
        drone = DroneTestSupport.startDrone(module, protocolName);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        TextView firmware = activity.findViewById(R.id.firmware_version_text);
        // The firmware text stays hidden until the version arrives. The wait allows 15 seconds of
        // real time for the link and the query to finish.
        assertTrue(DroneTestSupport.waitUntil(15000, () -> firmware.getVisibility() == View.VISIBLE));
        return firmware.getText().toString();
    }

    @Test
    public void showsTheFhFirmwareFlagsDate() {
        // The fh module's version is shown after the "Firmware Ver:" prefix.
        assertEquals("Firmware Ver:20220318", firmwareShown("fh", "DFSGPSProtocol"));
    }

    @Test
    public void showsTheMr100VersionFromTheMacQuery() {
        // For mr100, the text is the same prefix followed by StandInDrone.MR100_VERSION.
        assertEquals("Firmware Ver:" + StandInDrone.MR100_VERSION, firmwareShown("mr100", "BlueLightGPSProtocol"));
    }

    @Test
    public void onMobileDataMatchingEndsInTheNetworkDialog() {
        drone = DroneTestSupport.startDrone("fh", "DFSGPSProtocol");
        // startDrone has just shown Wi-Fi. Switching the active network to mobile data afterwards
        // is what makes matching end in the network dialog.
        DroneTestSupport.showNetwork(ConnectivityManager.TYPE_MOBILE);
        PlayActivity activity = Robolectric.buildActivity(PlayActivity.class).setup().get();
        assertTrue(DroneTestSupport.waitUntil(5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.network_setting_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Tapping the negative button must lead PlayActivity to finish.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(DroneTestSupport.waitUntil(1000, activity::isFinishing));
    }
}
