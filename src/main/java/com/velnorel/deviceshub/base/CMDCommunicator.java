/*
 * Sends text commands over the command socket one at a time and matches each to its reply. A
 * reader thread, started per connection, splits every reply line into words and offers them to a
 * shared queue. The command task clears that queue before writing, then polls it for a reply whose
 * first word is the command's. A "PHOTO 0 length" reply makes the reader copy that many bytes to
 * the photo callback before it reads the next line. Results are posted to the main looper, and an
 * interrupt during a wait ends the task without a result.
 */
package com.velnorel.deviceshub.base;

import android.os.Handler;
import android.os.Looper;

import com.velnorel.deviceshub.interfaces.Cancelable;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The camera and record commands. Each is a line "WORD [arg]\n" answered "WORD code [text]\n"
 * (code 0 = done); "PHOTO" is answered "PHOTO 0 length" and the JPEG's bytes. Commands run one
 * after another. waitConnect: a try made while the link is down waits for it (up to the reply
 * time) instead of failing at once, so a command given before connect() waits for the link;
 * tryTimes: the number of tries, each waiting for the reply.
 * The result (code, or -1 when no reply came; text) arrives on the main thread.
 */
public abstract class CMDCommunicator extends Communicator {
    /**
     * Milliseconds a try waits for its matching reply, and with waitConnect also the most it waits
     * for the link to come up.
     */
    private static final int REPLY_TIMEOUT = 2000;

    /**
     * One daemon thread, so commands never overlap and the reply queue serves one command at a
     * time; the daemon flag keeps it from holding the process open.
     */
    private final ExecutorService commandQueue = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "CMDQueue");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Filled by the reader thread and drained by the command thread.
     */
    private final BlockingQueue<String[]> replies = new LinkedBlockingQueue<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because it is set from a caller's thread and read on the reader thread.
     */
    private volatile OnReceiveRemotePhotoCallback onReceiveRemotePhotoCallback;

    protected CMDCommunicator(Devices devices) {
        super(devices);
    }

    public Cancelable getDevicesMACString(boolean waitConnect, int tryTimes, OnExecuteCMDResult onExecuteCMDResult) {
        return execute(waitConnect, tryTimes, onExecuteCMDResult, "MAC");
    }

    public Cancelable remoteStartRecord(boolean waitConnect, int tryTimes, OnExecuteCMDResult onExecuteCMDResult) {
        return execute(waitConnect, tryTimes, onExecuteCMDResult, "RECORD 1");
    }

    public Cancelable remoteStopRecord(boolean waitConnect, int tryTimes, OnExecuteCMDResult onExecuteCMDResult) {
        return execute(waitConnect, tryTimes, onExecuteCMDResult, "RECORD 0");
    }

    public Cancelable switchCamera(boolean waitConnect, int tryTimes, boolean isMainCamera, OnExecuteCMDResult onExecuteCMDResult) {
        return execute(waitConnect, tryTimes, onExecuteCMDResult, "CAMERA " + (isMainCamera ? 1 : 0));
    }

    public Cancelable rotateVideo(boolean waitConnect, int tryTimes, boolean isReversal, OnExecuteCMDResult onExecuteCMDResult) {
        return execute(waitConnect, tryTimes, onExecuteCMDResult, "ROTATE " + (isReversal ? 1 : 0));
    }

    /** quality: 1 high, 2 standard. */
    public Cancelable setVideoQuality(boolean waitConnect, int tryTimes, int quality, OnExecuteCMDResult onExecuteCMDResult) {
        return execute(waitConnect, tryTimes, onExecuteCMDResult, "QUALITY " + quality);
    }

    public void setReceiveRemotePhotoCallback(OnReceiveRemotePhotoCallback onReceiveRemotePhotoCallback) {
        this.onReceiveRemotePhotoCallback = onReceiveRemotePhotoCallback;
    }

    /** The module takes a photo and sends it to the photo callback. */
    public Cancelable sendReceiveRemotePhotoCMD() {
        // Does not wait for the link, makes five tries and has no result callback; the picture
        // itself reaches the photo callback through the reader thread.
        return execute(false, 5, null, "PHOTO");
    }

    protected Cancelable execute(final boolean waitConnect, final int tryTimes,
                                 final OnExecuteCMDResult onExecuteCMDResult, final String command) {
        // The reply is matched on this word alone, e.g. "RECORD 1" is answered by a line starting
        // "RECORD".
        final String word = command.split(" ")[0];
        final Future<?> task = commandQueue.submit(new Runnable() {
            @Override
            public void run() {
                String[] reply = null;
                try {
                    // Stops after tryTimes tries or at the first matching reply; tryTimes of zero
                    // or less sends nothing and reports -1.
                    for (int i = 0; i < tryTimes && reply == null; i++) {
                        // Snapshot, so a reconnect during this try cannot switch the socket under
                        // it.
                        Closeable current = link;
                        if (current == null) {
                            // Without waitConnect, a down link ends every remaining try at once.
                            if (!waitConnect) {
                                break;
                            }
                            // Polls every 50 ms; if the link is still down at the deadline, this
                            // try is used up.
                            long end = System.currentTimeMillis() + REPLY_TIMEOUT;
                            while ((current = link) == null && System.currentTimeMillis() < end) {
                                Thread.sleep(50);
                            }
                            if (current == null) {
                                continue;
                            }
                        }
                        // Drops replies left from earlier commands so a late one is not taken as
                        // this command's answer.
                        replies.clear();
                        log("send " + command);
                        try {
                            ((Socket) current).getOutputStream().write((command + "\n").getBytes());
                        } catch (IOException e) {
                            // Closes the link only if it is still this socket; the failed write
                            // still uses up a try.
                            lost(current);
                            continue;
                        }
                        long end = System.currentTimeMillis() + REPLY_TIMEOUT;
                        do {
                            // Replies whose first word differs are discarded and polling resumes
                            // for the time left in this try.
                            String[] next = replies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                            if (next != null && next[0].equals(word)) {
                                reply = next;
                            }
                        } while (reply == null && System.currentTimeMillis() < end);
                    }
                } catch (InterruptedException e) {
                    // Reached through cancel(); no result is posted.
                    return;
                }
                if (onExecuteCMDResult != null) {
                    // The code is the reply's second word, or -1 when no try got a reply.
                    final int result = reply == null ? -1 : Integer.parseInt(reply[1]);
                    // The line was split on every space, so the text is only the third word, e.g.
                    // "MAC 0 abc def" gives "abc"; it is empty when the reply has two words.
                    final String text = reply == null || reply.length < 3 ? "" : reply[2];
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onExecuteCMDResult.onResult(result, text);
                        }
                    });
                }
            }
        });
        return new Cancelable() {
            @Override
            public void cancel() {
                // Interrupts a running task; a task still in the queue never runs.
                task.cancel(true);
            }
        };
    }

    @Override
    protected Closeable open() throws IOException {
        // The 3000 ms login read timeout is cleared so the reader can block between replies that
        // may be far apart.
        Socket socket = openSocket("LOGIN", devices.loginTimes());
        socket.setSoTimeout(0);
        return socket;
    }

    @Override
    protected void onConnected(final Closeable opened) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = ((Socket) opened).getInputStream();
                    // Ends after the current line once this socket is no longer the live link.
                    while (link == opened) {
                        String line = readLine(in);
                        log("reply " + line);
                        String[] reply = line.split(" ");
                        onReply(reply);
                        // Every reply is queued, including PHOTO, so a pending "PHOTO" command
                        // also completes from it.
                        replies.offer(reply);
                        if (reply[0].equals("PHOTO") && reply[1].equals("0")) {
                            // The JPEG bytes are read here, before the next line, so they are
                            // never parsed as reply lines.
                            receivePhoto(in, Integer.parseInt(reply[2]));
                        }
                    }
                } catch (IOException e) {
                    // Only closes the link if a newer one has not replaced it.
                    lost(opened);
                }
            }
        }, "CMDReceive").start();
    }

    /** A reply of the module, as its words. */
    protected void onReply(String[] reply) {
    }

    /**
     * Reads exactly length bytes even when there is no callback or no file name, so the stream
     * stays aligned on the next reply line.
     */
    private void receivePhoto(InputStream in, int length) throws IOException {
        OnReceiveRemotePhotoCallback callback = onReceiveRemotePhotoCallback;
        String fileName = callback == null ? null : callback.generatePhotoFileName();
        OutputStream file = fileName == null ? null : new FileOutputStream(fileName);
        try {
            byte[] buffer = new byte[4096];
            int received = 0;
            int progress = -1;
            while (received < length) {
                // Reports whenever the whole percentage changes, before each read; e.g. length
                // 10000 gives 0, then 40 after 4096 bytes and 81 after 8192. With length 0 only
                // the final 100 is sent.
                if (callback != null && received * 100L / length != progress) {
                    progress = (int) (received * 100L / length);
                    callback.onReceive(progress, false, fileName);
                }
                // Never reads past this photo, leaving the next line in the stream.
                int n = in.read(buffer, 0, Math.min(buffer.length, length - received));
                if (n < 0) {
                    throw new EOFException();
                }
                if (file != null) {
                    file.write(buffer, 0, n);
                }
                received += n;
            }
        } finally {
            // The file is closed even when the read fails; the final callback is then skipped.
            if (file != null) {
                file.close();
            }
        }
        if (callback != null) {
            callback.onReceive(100, true, fileName);
        }
    }

    /**
     * result is the reply code or -1; connectResult is the reply's third word or "".
     */
    public interface OnExecuteCMDResult {
        void onResult(int result, String connectResult);
    }

    /**
     * Both methods are called on the reader thread, not the main thread; generatePhotoFileName
     * runs once per photo, and a null name discards the bytes.
     */
    public interface OnReceiveRemotePhotoCallback {
        String generatePhotoFileName();

        void onReceive(int progress, boolean isFinish, String fileName);
    }
}
