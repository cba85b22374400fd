/*
 * Checks how NotificationBar orders a standing message and temporary ones. A temporary message
 * stays in front of standing messages set while it shows, and a later temporary message restarts
 * its display time. Afterwards the latest standing message and its icon level come back. Time is
 * moved by idling the main looper.
 */
package com.velnorel.drone.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotificationBarTest {

    @Test
    public void temporaryMessageGivesWayToTheLatestStandingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NotificationBar bar = new NotificationBar(activity, null);
        activity.setContentView(bar);

        bar.setPermanentNotificationInformation("connected", 0);
        bar.addTemporaryInformation("unlocked", 1);
        // a standing message set while a temporary one shows waits for it
        bar.setPermanentNotificationInformation("indoor mode", 2);
        assertEquals("unlocked", bar.getShowingText());
        // The left drawable's level follows the second argument of the message now shown.
        assertEquals(1, bar.getCompoundDrawables()[0].getLevel());

        // a second temporary message restarts the time
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        bar.addTemporaryInformation("low battery", 2);
        // 4 s after the first temporary message but only 2 s after the second, so the second still
        // shows.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("low battery", bar.getText().toString());
        // 3 s after the second temporary message it has gone, so the display time lies between 2
        // and 3 s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("indoor mode", bar.getShowingText());
        assertEquals("indoor mode", bar.getText().toString());
        // The icon level returns to the standing message's level of 2.
        assertEquals(2, bar.getCompoundDrawables()[0].getLevel());
    }
}
