/*
 * Appends text to one log file per writer instance. The file is named from the moment the writer
 * is built and lives in the directory from Constants.getFlyLogFilePath. write creates the
 * directory when needed, optionally prefixes the current time and appends the text as UTF-8. It is
 * synchronized, so concurrent calls do not interleave. writeAsync hands the same work to a single
 * background thread, so async writes land in the order they were called.
 */
package com.velnorel.drone.fly_log_file_activities;

import android.content.Context;

import com.velnorel.drone.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 航行日志：每次启动（进程）一个文件，放在 Constants.getFlyLogFilePath 下，按启动时间命名。
 * write 在调用线程上追加，writeAsync 交给单线程追加，多线程调用安全。
 */
public class FlyLogFileWritter {

    private final Context context;
    private final String fileName;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public FlyLogFileWritter(Context context) {
        this.context = context;
        // The name has one-second precision, following the pattern fly_log_yyyyMMdd_HHmmss.txt.
        // Two writers built in the same second therefore append to the same file.
        fileName = "fly_log_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt";
    }

    /**
     * withTime 为 true 时在文字前加上当前时间。
     */
    public synchronized void write(String text, boolean withTime) {
        File dir = new File(Constants.getFlyLogFilePath(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // No line break is added here, so entries run together unless the caller ends the text
        // with one.
        String line = withTime ? timeFormat.format(new Date()) + " " + text : text;
        // The file is opened in append mode and closed after every call, so each write reaches the
        // file on its own.
        try (FileOutputStream out = new FileOutputStream(new File(dir, fileName), true)) {
            out.write(line.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only printed; the caller is not told about it.
            e.printStackTrace();
        }
    }

    public void writeAsync(final String text, final boolean withTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                write(text, withTime);
            }
        });
    }
}
