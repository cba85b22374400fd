package com.velnorel.drone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velnorel.drone.control_activity.ControlActivity;
import com.velnorel.standin.StandInDrone;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-in drone and shows the app the phone on its Wi-Fi. */
public class DroneTestSupport {
    public static final String SSID = "Drone-WiFi";

    /**
     * Starts the stand-in drone on loopback, points the module address setting at 127.0.0.1, stores
     * the protocol as the launcher's matching would, and shows the phone on the drone's Wi-Fi.
     * Stop it in @After.
     */
    public static StandInDrone startDrone(String module, String protocolName) {
        Application app = RuntimeEnvironment.getApplication();
        DevicesUtil.releaseDevices();
        DevicesUtil.setDevicesHost(app, "127.0.0.1");
        Constants.setRxTxProtocolName(app, protocolName);
        showNetwork(ConnectivityManager.TYPE_WIFI);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(SSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        return StandInDrone.start(module, protocolName);
    }

    /** The phone's active network: ConnectivityManager.TYPE_WIFI or TYPE_MOBILE. */
    public static void showNetwork(int type) {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * As the launcher's Play does: finds the module, then builds ControlActivity with setup() and
     * reports its 11 warning sounds loaded.
     */
    public static ActivityController<ControlActivity> startFlightScreen() {
        DevicesUtil.initDevices(RuntimeEnvironment.getApplication());
        ActivityController<ControlActivity> controller = Robolectric.buildActivity(ControlActivity.class).setup();
        SoundPool soundPool = ReflectionHelpers.getField(controller.get(), "mDroneWarningSoundPool");
        int[] sounds = {R.raw.low_power, R.raw.the_gps_is_jammed, R.raw.flyback, R.raw.indoor_mode,
                R.raw.gps_search_successful, R.raw.gps_in_the_search, R.raw.drone_landing,
                R.raw.return_has_been_cancelled, R.raw.calibrate_compass_according_instructions,
                R.raw.x_axis_calibration_completed, R.raw.y_axis_calibration_completed};
        for (int sound : sounds) {
            shadowOf(soundPool).notifyResourceLoaded(sound, true);
        }
        return controller;
    }

    /** Runs the main looper (its clock in step) until the condition holds; false after timeoutMs. */
    public static boolean waitUntil(long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
