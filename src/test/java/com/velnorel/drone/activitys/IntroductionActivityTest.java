/*
 * Opens IntroductionActivity and checks that its banner holds four pages and that each page's
 * image gets loaded. It also checks that the banner moves on by itself each time five seconds of
 * main-looper time pass, wrapping back to the first page after the last.
 */
package com.velnorel.drone.activitys;

import android.os.Looper;
import android.widget.ImageView;

import com.stx.xhb.xbanner.XBanner;
import com.velnorel.drone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroductionActivityTest {
    @Test
    public void theFourPagesShowTheirImagesAndAdvanceByThemselves() throws InterruptedException {
        XBanner banner = Robolectric.buildActivity(IntroductionActivity.class).setup().get().findViewById(R.id.xbanner);
        assertEquals(4, banner.getAdapter().getCount());
        for (int page = 1; page <= 4; page++) {
            awaitImages(banner);
            // Each five seconds of looper time moves the banner one page. After the fourth
            // advance, page % 4 gives 0, so the banner must be back on the first page.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertEquals(page % 4, banner.getCurrentItem());
        }
    }

    /** Waits (bounded) until Glide has filled every page the banner holds. */
    private static void awaitImages(XBanner banner) throws InterruptedException {
        // The deadline uses real time because Glide loads images on its own threads, and idling
        // the looper alone cannot finish that work.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty banner counts as not loaded, so the check cannot pass before any page view
            // exists.
            boolean loaded = banner.getChildCount() > 0;
            for (int i = 0; i < banner.getChildCount(); i++) {
                loaded &= ((ImageView) banner.getChildAt(i)).getDrawable() != null;
            }
            if (loaded) return;
            // Once the five-second deadline has passed, this fails the test instead of looping
            // forever.
            assertTrue("page images not loaded", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
