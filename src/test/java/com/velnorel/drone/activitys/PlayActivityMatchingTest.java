/*
 * Checks the protocol matching that PlayActivity starts when its window is attached. For each pair
 * of module and flight-controller protocol, it must toast success and store that protocol's name.
 * When the flight controller is silent, it must toast failure and keep the name stored before.
 * play() seeds the stored name and waits for the toast. tearDown cancels the dialog, finishes the
 * activity and stops the drone, and the looping test also calls it between cases.
 */
package com.velnorel.drone.activitys;

import android.app.Application;
import android.os.Looper;

import com.velnorel.drone.Constants;
import com.velnorel.drone.DroneTestSupport;
import com.velnorel.drone.R;
import com.velnorel.standin.StandInDrone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's matching (RxTxProtocolRecognizer) against the stand-in drone's flight controller. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityMatchingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInDrone drone;
    /**
     * Non-null only between play() and tearDown. tearDown uses it to tell whether there is
     * anything to stop.
     */
    private ActivityController<PlayActivity> play;

    @After
    public void tearDown() {
        if (play != null) {
            // cancelling the matching dialog disposes the recognizer if it is still running
            ShadowDialog.getLatestDialog().cancel();
            // Runs the callbacks queued by the cancel before the activity is finished.
            shadowOf(Looper.getMainLooper()).idle();
            play.get().finish();
            drone.stop();
            // Clearing the field makes the @After call do nothing once the looping test has
            // already torn down its last case.
            play = null;
        }
    }

    /** Starts the launcher (matching starts when its window is attached); true once a toast tells the result. */
    private boolean play(String storedBefore) {
        // Seeds a different name first, so a matching name afterwards proves that matching wrote
        // it.
        Constants.setRxTxProtocolName(app, storedBefore);
        // Clears earlier toasts, so the wait below sees only this run's result.
        ShadowToast.reset();
        play = Robolectric.buildActivity(PlayActivity.class).setup();
        return DroneTestSupport.waitUntil(20000, () -> ShadowToast.getLatestToast() != null);
    }

    @Test
    public void matchesEachProtocolAndStoresItsName() {
        // Each pair lists the module first, then the protocol the drone's flight controller
        // speaks.
        String[][] cases = {{"mr100", "DFSGPSProtocol"}, {"mr100", "F200GPSProtocol"},
                {"mr100", "HYBlueLightGPSProtocol"}, {"fh", "BlueLightGPSProtocol"}};
        for (String[] c : cases) {
            drone = DroneTestSupport.startDrone(c[0], c[1]);
            assertTrue(c[1], play("other"));
            assertEquals(app.getString(R.string.match_success), ShadowToast.getTextOfLatestToast());
            assertEquals(c[1], Constants.getRxTxProtocolName(app));
            // Stops this case's activity and drone before the next case starts fresh ones.
            tearDown();
        }
    }

    @Test
    public void reportsFailureWhenNothingAnswers() {
        drone = DroneTestSupport.startDrone("mr100", "DFSGPSProtocol");
        // With the flight controller stopped, nothing answers any probe.
        drone.flightController().stop(); // silent: DFS has no probe to answer
        assertTrue(play("HYBlueLightGPSProtocol"));
        assertEquals(app.getString(R.string.match_fail), ShadowToast.getTextOfLatestToast());
        // On failure, the name stored before matching is kept, not overwritten.
        assertEquals("HYBlueLightGPSProtocol", Constants.getRxTxProtocolName(app));
    }
}
