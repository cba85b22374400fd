/*
 * Turns a stream of Bitmaps into an MP4 file. Callers check isTimeForFrame and feed pictures to
 * addFrame, which stamps each one with a presentation time scaled by speed and frameRate and
 * offers it to a three-slot queue. The thread launched by start drains that queue, converts each
 * picture to NV12 for a MediaCodec H.264 encoder and writes the encoded output through a
 * MediaMuxer. stop only records the time; the encoder thread then queues end of stream and keeps
 * draining for up to STOP_TIMEOUT_MS. One callback reports the outcome, and an unfinished file is
 * deleted.
 */
package com.velnorel.ijkvideoview.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes pictures (width x height) to H.264 with MediaCodec and writes them into an MP4 with MediaMuxer on its own
 * thread. speed is the number of pictures taken per second of real time, frameRate the number shown per second
 * of video: 25 and 25 is real time, 2.5 and 25 a time-lapse ten times faster.
 */
public class EncodeBitmapAndMux2Mp4 {

    public interface EncodeStatusCallback {
        /** Stopped before the encoder had finished a playable file (none is kept). */
        void onEncodingProcessNotFinishErro();

        void onEncoderErro(String msg);

        void onFinish();
    }

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * The limit on how long the loop may wait for end of stream after stop. Past it, the recording
     * counts as unfinished.
     */
    private static final long STOP_TIMEOUT_MS = 3000;

    private static class Frame {
        final Bitmap picture;
        final long presentationTimeUs;

        Frame(Bitmap picture, long presentationTimeUs) {
            this.picture = picture;
            this.presentationTimeUs = presentationTimeUs;
        }
    }

    private final int width, height, bitRate, frameRate;
    private final float speed;
    private final String fileName;
    private final EncodeStatusCallback callback;
    /**
     * With capacity 3, offer fails when the queue is full and the new picture is dropped instead
     * of blocking the caller.
     */
    private final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(3);
    /**
     * -1 means not set yet. startTime is fixed by the first call to presentationTimeNow.
     */
    private long startTime = -1, lastPresentationTimeUs = -1;
    /**
     * Zero while recording. It is set by stop from another thread, hence volatile.
     */
    private volatile long stopTime;

    public EncodeBitmapAndMux2Mp4(int width, int height, int bitRate, int frameRate, float speed, String fileName, EncodeStatusCallback callback) {
        this.width = width;
        this.height = height;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
        this.speed = speed;
        this.fileName = fileName;
        this.callback = callback;
    }

    public void start() {
        new Thread("EncodeBitmapAndMux2Mp4") {
            @Override
            public void run() {
                encode();
            }
        }.start();
    }

    public void stop() {
        stopTime = SystemClock.elapsedRealtime();
    }

    /**
     * Scales real elapsed time into video time. For example, with speed 2.5 and frameRate 25, 4000
     * ms elapsed gives 4000*1000*2.5/25 = 400000 us, so 4 s of real time becomes 0.4 s of video.
     */
    private long presentationTimeNow() {
        long now = SystemClock.elapsedRealtime();
        if (startTime < 0) {
            startTime = now;
        }
        return (long) ((now - startTime) * 1000L * speed / frameRate);
    }

    /** Whether a picture arriving now is taken: at most frameRate a second of video. */
    public synchronized boolean isTimeForFrame() {
        // At frameRate 25 the required gap is 40000 us of video time. With speed 2.5 that is 400
        // ms of real time between taken pictures. The method returns false once stop has been
        // called.
        return stopTime == 0 && (lastPresentationTimeUs < 0 || presentationTimeNow() - lastPresentationTimeUs >= 1000000L / frameRate);
    }

    /** Queues a width x height picture; it is dropped when the encoder lags behind. */
    public synchronized void addFrame(Bitmap picture) {
        // The timestamp is recorded even when the queue rejects the picture, so a dropped picture
        // still spaces out the next one.
        lastPresentationTimeUs = presentationTimeNow();
        frames.offer(new Frame(picture, lastPresentationTimeUs));
    }

    private void encode() {
        MediaCodec codec = null;
        MediaMuxer muxer = null;
        String error = null;
        int samples = 0;
        boolean endOfStream = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
            // This semi-planar colour format is the NV12 layout that toNV12 produces.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // Requests one key frame per second of video.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            boolean inputDone = false;
            Frame pending = null;
            // Loops until the encoder emits end of stream, or until STOP_TIMEOUT_MS after stop,
            // whichever comes first.
            while (!endOfStream && (stopTime == 0 || SystemClock.elapsedRealtime() - stopTime < STOP_TIMEOUT_MS)) {
                if (!inputDone) {
                    // A picture that found no input buffer on the previous pass is retried before
                    // a new one is taken, so a dequeued picture is not lost.
                    Frame frame = pending != null ? pending : frames.poll(10, TimeUnit.MILLISECONDS);
                    pending = null;
                    // After stop, an empty poll still asks for a buffer so the end-of-stream flag
                    // can be queued. Pictures already in the queue are encoded first, because poll
                    // returns them before it returns null.
                    if (frame != null || stopTime != 0) {
                        int index = codec.dequeueInputBuffer(10000);
                        if (index < 0) {
                            pending = frame;
                        } else if (frame == null) {
                            // End of stream carries the last picture's timestamp, or 0 when no
                            // picture was ever added (lastPresentationTimeUs is still -1).
                            codec.queueInputBuffer(index, 0, 0, Math.max(lastPresentationTimeUs, 0), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            byte[] yuv = toNV12(frame.picture);
                            ByteBuffer input = codec.getInputBuffer(index);
                            input.clear();
                            input.put(yuv);
                            codec.queueInputBuffer(index, 0, yuv.length, frame.presentationTimeUs, 0);
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, 10000);
                // The muxer gets its track and starts only when the encoder announces its output
                // format. Output that arrives earlier is released unwritten, because track is
                // still -1.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    if (track >= 0 && info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                        samples++;
                    }
                    codec.releaseOutputBuffer(index, false);
                    // Checked on every output buffer, including ones that were not written, so an
                    // empty end-of-stream buffer still ends the loop.
                    endOfStream = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                }
            }
            codec.stop();
            // The muxer is stopped only when end of stream arrived and at least one sample was
            // written. In every other case the file is deleted further down.
            if (endOfStream && samples > 0) {
                muxer.stop();
            }
        } catch (Exception e) {
            error = e.toString();
        }
        try {
            if (codec != null) {
                codec.release();
            }
            if (muxer != null) {
                muxer.release();
            }
        } catch (RuntimeException e) {
            // a muxer that got no picture can't be stopped: its file is dropped below
        }
        // Success needs all three conditions: no exception, end of stream reached before the
        // timeout, and at least one sample written.
        if (error == null && endOfStream && samples > 0) {
            callback.onFinish();
            return;
        }
        // A timeout after stop or a recording with no samples reaches this point without an error,
        // and is reported through onEncodingProcessNotFinishErro.
        new File(fileName).delete();
        if (error != null) {
            callback.onEncoderErro(error);
        } else {
            callback.onEncodingProcessNotFinishErro();
        }
    }

    // BT.601 limited range: a Y plane, then interleaved U and V for each 2 x 2 block.
    private byte[] toNV12(Bitmap picture) {
        // The Bitmap is read as exactly width x height pixels, with a row stride of width.
        int[] argb = new int[width * height];
        picture.getPixels(argb, 0, width, 0, 0, width, height);
        // NV12 size is width*height luma bytes plus half as many again for the interleaved U and
        // V. For example, 4x2 gives 8 + 4 = 12 bytes.
        byte[] yuv = new byte[width * height * 3 / 2];
        int uv = width * height;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int c = argb[j * width + i], r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // White (255,255,255) gives ((220*255+128)>>8)+16 = 235, and black gives 16.
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma comes from the top-left pixel of each 2 x 2 block rather than an average.
                // Because rows are visited in order, uv advances by one U,V pair per block.
                if ((j & 1) == 0 && (i & 1) == 0) {
                    // Any grey, where r = g = b, gives 128 here and in V, because the coefficients
                    // sum to zero.
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return yuv;
    }
}
