/*
 * Checks that EncodeBitmapAndMux2Mp4, started and then stopped before any picture is given,
 * reports onEncodingProcessNotFinishErro and leaves no output file. The callback may run on
 * another thread, so a CountDownLatch waits for whichever of the three callbacks arrives first.
 * The outcome array records which one it was.
 */
package com.velnorel.ijkvideoview.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EncodeBitmapAndMux2Mp4Test {

    @Test
    public void stopBeforeAnyPictureKeepsNoFile() throws InterruptedException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty.mp4");
        // One-element array so the anonymous callback can store which method was called.
        String[] outcome = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        // The output goes to the app cache folder, so no media folder is touched.
        EncodeBitmapAndMux2Mp4 encoder = new EncodeBitmapAndMux2Mp4(16, 16, 100000, 25, 25f, file.getPath(),
                new EncodeBitmapAndMux2Mp4.EncodeStatusCallback() {
                    @Override
                    public void onEncodingProcessNotFinishErro() {
                        outcome[0] = "not finished";
                        done.countDown();
                    }

                    @Override
                    public void onEncoderErro(String msg) {
                        outcome[0] = msg;
                        done.countDown();
                    }

                    @Override
                    public void onFinish() {
                        outcome[0] = "finished";
                        done.countDown();
                    }
                });
        encoder.start();
        // stop right after start, with no frame encoded in between.
        encoder.stop();
        // Fails if no callback arrives within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("not finished", outcome[0]);
        // An unfinished encode must not leave a partial mp4 behind.
        assertFalse(file.exists());
    }
}
