/*
 * Checks that FlyLogFileWritter keeps lines whole when four threads mix writeAsync and write calls
 * at once. Only lines with the second argument set to true get a date and time prefix. A final
 * async "end" line marks when the async queue has been written out. The test then polls the first
 * file in the fly-log folder until that line appears.
 */
package com.velnorel.drone.fly_log_file_activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnorel.drone.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlyLogFileWritterTest {

    @Test
    public void linesFromSeveralThreadsStayWholeAndTimedOnlyWhenAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FlyLogFileWritter writter = new FlyLogFileWritter(context);
        Thread[] threads = new Thread[4];
        for (int t = 0; t < threads.length; t++) {
            int n = t;
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 100; i++) {
                    // Async lines carry non-ASCII text and a tab, to show encoding and content
                    // survive, and ask for a timestamp.
                    writter.writeAsync("async " + n + "-" + i + " 飞行器\t\n", true);
                    // Sync lines ask for no timestamp.
                    writter.write("sync " + n + "-" + i + "\t\n", false);
                }
            });
            threads[t].start();
        }
        // Each thread is given up to 10 s to finish its 200 writes.
        for (Thread thread : threads) thread.join(10000);
        // queued after every other async line: once it is there, all are
        writter.writeAsync("end\n", false);
        // The first file in the log folder, as this writter writes one log file.
        File log = new File(Constants.getFlyLogFilePath(context)).listFiles()[0];
        List<String> lines = new ArrayList<>();
        // Polls every 20 ms for up to 10 s until the "end" line is there.
        for (long end = System.currentTimeMillis() + 10000; !lines.contains("end") && System.currentTimeMillis() < end; Thread.sleep(20)) {
            lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        }
        // 4 threads x 100 loops x 2 lines = 800, plus "end" = 801.
        assertEquals(801, lines.size());
        // All lines are distinct, so none was written twice.
        assertEquals(801, new HashSet<>(lines).size());
        for (String line : lines) {
            // The tab before the newline stays in the line; only async lines start with a
            // yyyy-MM-dd HH:mm:ss stamp.
            assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d async \\d-\\d+ 飞行器\t|sync \\d-\\d+\t|end"));
        }
    }
}
