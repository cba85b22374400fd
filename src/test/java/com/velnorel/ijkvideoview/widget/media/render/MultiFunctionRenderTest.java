/*
 * Checks MultiFunctionRender with four-colour stripes: magnification crops to the middle, VR shows
 * the picture twice side by side, and frame read-back gives bottom-up RGBA rows paced by the
 * callback's return value. It also checks that a ParticleSystem built from a plist emits, moves
 * and fades particles at the plist's rates. Each test gets a new render, as JUnit makes a new test
 * instance per test.
 */
package com.velnorel.ijkvideoview.widget.media.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.velnorel.drone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiFunctionRenderTest {
    /**
     * The colours of the four stripes, left to right, used both to draw and to check.
     */
    private static final int[] STRIPES = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
    private final MultiFunctionRender render = new MultiFunctionRender(RuntimeEnvironment.getApplication());

    /** 200 x 100: four upright stripes, left to right red, green, blue, yellow. */
    private static Bitmap stripes() {
        Bitmap frame = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(STRIPES[i]);
            // Each stripe is 50 of the 200 pixels wide.
            canvas.drawRect(i * 50, 0, i * 50 + 50, 100, paint);
        }
        return frame;
    }

    private static void assertColumns(Bitmap picture, int... colors) {
        for (int i = 0; i < colors.length; i++) {
            // Samples the middle of column i of n equal columns: for width 80 and 4 colours, x is
            // 10, 30, 50 and 70.
            int x = picture.getWidth() * (2 * i + 1) / (2 * colors.length);
            assertEquals("column " + i, colors[i], picture.getPixel(x, picture.getHeight() / 2));
        }
    }

    @Test
    public void magnificationShowsTheMiddleAndVrShowsItTwice() {
        // Composed at 80 x 40 from 200 x 100; with no magnification all four stripes keep their
        // order.
        assertColumns(render.compose(stripes(), 80, 40, false), STRIPES);
        // Magnification 2 across shows the middle half, source x 50 to 150, which is the green and
        // blue stripes.
        render.setMagnification(2, 1);
        assertColumns(render.compose(stripes(), 80, 40, false), Color.GREEN, Color.BLUE);
        render.setVRMode(true);
        // VR repeats that magnified picture in each half of the output.
        assertColumns(render.compose(stripes(), 80, 40, false), Color.GREEN, Color.BLUE, Color.GREEN, Color.BLUE);
    }

    @Test
    public void readBackGivesRgbaRowsBottomUpPacedByTheCallbackUntilSwitchedOff() {
        Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        new Canvas(frame).drawColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(frame).drawRect(0, 0, 40, 10, red); // top half red
        List<ByteBuffer> buffers = new ArrayList<>();
        // The returned 1000 is the time in ms until the next read-back, per the check on the
        // second setFrame.
        render.setOnFrameBufferCallback(buffer -> {
            buffers.add(buffer);
            return 1000;
        }, 8, 4);
        render.setFrame(frame);
        render.setFrame(frame); // within the 1000 ms asked for
        assertEquals(1, buffers.size());
        ByteBuffer buffer = buffers.get(0);
        // 8 x 4 pixels x 4 bytes = 128 bytes of RGBA.
        assertEquals(8 * 4 * 4, buffer.remaining());
        Bitmap readBack = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        readBack.copyPixelsFromBuffer(buffer); // as ControlActivity takes it
        // Rows come bottom first, so row 0 holds the blue bottom half and row 3 the red top half.
        assertEquals(Color.BLUE, readBack.getPixel(4, 0)); // first row: the bottom
        assertEquals(Color.RED, readBack.getPixel(4, 3));

        render.setOnFrameBufferCallback(null, 0, 0);
        // Moves the clock 2 s, past the 1000 ms wait, so only the removed callback can explain no
        // new buffer.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        render.setFrame(frame);
        assertEquals(1, buffers.size());
    }

    @Test
    public void particlesAreEmittedMovedAndFadedAsThePlistSays() throws Exception {
        // snow: 150 particles over a 4 s life, from y 1.05 downwards at 0.5 a second, alpha 1 to 0
        ParticleSystem snow = new ParticleSystem(RuntimeEnvironment.getApplication(), "video_particle_snow.plist", R.drawable.video_particle_snow);
        // The first update only sets the start time; no particle is out yet.
        snow.update(1000);
        assertEquals(0, snow.fill());
        snow.update(1100);
        int count = snow.fill();
        // 150 particles over 4 s is 37.5 a second; 100 ms later that is 3.75, so 3 or 4 particles.
        assertTrue(count >= 3 && count <= 4);
        // In the fill buffer, index 1 is the first particle's y and index 6 its alpha.
        float y = snow.buffer.get(1), alpha = snow.buffer.get(6);
        assertEquals(1.05f, y, 0.001f);
        assertEquals(1f, alpha, 0.001f);
        snow.update(1200);
        snow.fill();
        // At 0.5 a second, 100 ms moves it 0.05 down, well past the 0.02 checked.
        assertTrue(snow.buffer.get(1) < y - 0.02f);
        assertTrue(snow.buffer.get(6) < alpha);
    }
}
