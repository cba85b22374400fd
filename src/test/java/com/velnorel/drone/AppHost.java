package com.velnorel.drone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velnorel.standin.StandInDrone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine, where Robolectric is its host: `mvn -q test -Dtest=AppHost`
 * (-Ddrone.module=fh|mr100, -Ddrone.protocol=one of the four protocol names). Robolectric creates
 * MyApplication; this starts the stand-in drone on loopback, points the device-address setting at it,
 * shows the phone on Wi-Fi, starts the manifest's launcher activity and, once protocol matching has
 * ended, prints what the screen shows. Not a test: surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        StandInDrone drone = DroneTestSupport.startDrone(System.getProperty("drone.module", "fh"),
                System.getProperty("drone.protocol", "DFSGPSProtocol"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            DroneTestSupport.waitUntil(1000, () -> ShadowDialog.getLatestDialog() != null);
            DroneTestSupport.waitUntil(60000, () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            DroneTestSupport.waitUntil(500, () -> false);
            System.out.println("== " + launcher.getSimpleName());
            print(activity.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("== dialog");
                    print(dialog.getWindow().getDecorView());
                }
            }
            for (Toast toast : shadowOf(app).getShownToasts()) {
                System.out.println("== toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
            }
        } finally {
            drone.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
