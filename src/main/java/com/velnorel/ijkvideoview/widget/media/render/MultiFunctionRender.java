/*
 * Settings arrive from other threads through volatile fields (frame, magnification, VR, filter,
 * particle system) and are read on the GL thread during onDrawFrame. That thread keeps its own
 * drawn copies to tell when the texture, the filter or the particle texture must be rebuilt. Each
 * GL frame uploads the picture only when a new bitmap has arrived, draws it through the filter
 * into one or two viewports, and draws the particles into each. setFrame also runs the read-back
 * on the caller's thread through compose, a Canvas path that applies crop and VR but neither the
 * filter nor the particles.
 */
package com.velnorel.ijkvideoview.widget.media.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.OpenGlUtils;

/**
 * Draws the latest picture: the centre 1/magnification of it, twice side by side in VR mode, through the GPUImage
 * filter, with the particle system on top. The frame read-back hands the same picture to a callback as
 * glReadPixels gives it (RGBA rows, bottom row first).
 */
public class MultiFunctionRender implements GLSurfaceView.Renderer {

    /**
     * Called on whatever thread calls setFrame.
     */
    public interface OnFrameBufferCallback {
        /** Returns the time in ms until the next buffer is wanted. */
        int onFrameBuffer(ByteBuffer buffer);
    }

    /**
     * Each particle is drawn as a point: p holds x and y in clip space and the point size in
     * pixels in z, while c is the colour multiplied with the texture at the point's own
     * coordinate.
     */
    private static final String PARTICLE_VERTEX = "attribute vec4 p;attribute vec4 c;varying vec4 v;"
            + "void main(){gl_Position=vec4(p.xy,0.0,1.0);gl_PointSize=p.z;v=c;}";
    private static final String PARTICLE_FRAGMENT = "precision mediump float;uniform sampler2D t;varying vec4 v;"
            + "void main(){gl_FragColor=texture2D(t,gl_PointCoord)*v;}";

    private final Context context;
    /**
     * Full-view quad as a triangle strip, with corners in the order bottom-left, bottom-right,
     * top-left, top-right.
     */
    private final FloatBuffer cubeBuffer = floatBuffer(8).put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    /**
     * Texture coordinates, refilled on every GL frame from the current magnification.
     */
    private final FloatBuffer textureBuffer = floatBuffer(8);
    private volatile Bitmap frame;
    private volatile float magnificationX = 1, magnificationY = 1;
    private volatile boolean vrMode;
    private volatile GPUImageFilter filter = new GPUImageFilter();
    private volatile ParticleSystem particleSystem;
    /**
     * Guarded by this object's lock together with bufferWidth, bufferHeight and nextBufferTime,
     * since setFrame and setOnFrameBufferCallback are both synchronized.
     */
    private OnFrameBufferCallback frameBufferCallback;
    private int bufferWidth, bufferHeight;
    private long nextBufferTime;
    // GL thread only
    private Bitmap drawnFrame;
    private GPUImageFilter drawnFilter;
    private ParticleSystem drawnParticleSystem;
    /**
     * GL names that are valid only in the current EGL context, which is why onSurfaceCreated
     * resets them. filterWidth is the per-eye width the filter was last sized for.
     */
    private int textureId, particleTexture, particleProgram, viewWidth, viewHeight, filterWidth;

    public MultiFunctionRender(Context context) {
        // Only the application context is kept; it is used to decode the particle texture.
        this.context = context.getApplicationContext();
    }

    private static FloatBuffer floatBuffer(int size) {
        // Direct buffer in native byte order, as glVertexAttribPointer needs for client-side
        // arrays; size counts floats, at 4 bytes each.
        return ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public void setMagnification(float x, float y) {
        magnificationX = x;
        magnificationY = y;
    }

    public void setVRMode(boolean vrMode) {
        this.vrMode = vrMode;
    }

    public void setFilter(GPUImageFilter filter) {
        // A null filter falls back to a plain GPUImageFilter, so onDrawFrame always has a filter
        // to draw with.
        this.filter = filter == null ? new GPUImageFilter() : filter;
    }

    public void setParticleSystem(ParticleSystem particleSystem) {
        this.particleSystem = particleSystem;
    }

    public synchronized void setOnFrameBufferCallback(OnFrameBufferCallback callback, int width, int height) {
        frameBufferCallback = callback;
        bufferWidth = width;
        bufferHeight = height;
    }

    /** Takes a new picture: drawn at the next GL frame, and read back at once when a callback wants it. */
    public synchronized void setFrame(Bitmap frame) {
        this.frame = frame;
        // Read-back is rate limited by the callback's return value. Returning 100 means the next
        // buffer is built at the first frame 100 ms or more later; returning 0 takes every frame.
        if (frameBufferCallback != null && SystemClock.elapsedRealtime() >= nextBufferTime) {
            // Uses 4 bytes per RGBA pixel, so a 640 x 360 buffer is 921,600 bytes, allocated anew
            // for each read-back.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bufferWidth * bufferHeight * 4);
            // bottomUp true matches glReadPixels row order; the buffer holds exactly width x
            // height x 4 bytes, the size copyPixelsToBuffer needs.
            compose(frame, bufferWidth, bufferHeight, true).copyPixelsToBuffer(buffer);
            // copyPixelsToBuffer leaves the position at the end, so rewinding lets the callback
            // read from the start.
            buffer.rewind();
            nextBufferTime = SystemClock.elapsedRealtime() + frameBufferCallback.onFrameBuffer(buffer);
        }
    }

    /** The picture as drawn (magnification and VR), at width x height; bottomUp flips it as GL read-back does. */
    public Bitmap compose(Bitmap frame, int width, int height, boolean bottomUp) {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        if (bottomUp) {
            // Mirrors vertically about the centre, so the picture's top row lands at the bottom of
            // the output.
            canvas.scale(1, -1, width / 2f, height / 2f);
        }
        // Crops to the centre. With magnification 2 on a 1280 x 720 frame, the source is 640 x 360
        // starting at (320, 180).
        float cropWidth = frame.getWidth() / magnificationX, cropHeight = frame.getHeight() / magnificationY;
        float left = (frame.getWidth() - cropWidth) / 2, top = (frame.getHeight() - cropHeight) / 2;
        Rect source = new Rect((int) left, (int) top, (int) (left + cropWidth), (int) (top + cropHeight));
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        int eyes = vrMode ? 2 : 1;
        for (int i = 0; i < eyes; i++) {
            // In VR mode the same crop is drawn into the left and right halves of the output, each
            // squeezed to width/2 x height.
            canvas.drawBitmap(frame, source, new RectF(width * i / eyes, 0, width * (i + 1) / eyes, height), paint);
        }
        return out;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new surface means a new GL context; the filter is destroyed so that ifNeedInit
        // rebuilds it at the next draw.
        if (drawnFilter != null) {
            drawnFilter.destroy();
        }
        drawnFilter = null;
        // Clearing drawnFrame forces the next onDrawFrame to upload the picture again.
        drawnFrame = null;
        drawnParticleSystem = null;
        textureId = particleTexture = OpenGlUtils.NO_TEXTURE;
        particleProgram = 0;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        Bitmap picture = frame;
        // Uploads only when a different bitmap has arrived; the same bitmap is not uploaded twice.
        if (picture != drawnFrame) {
            // A size change deletes the old texture so loadTexture creates a new one; at the same
            // size, loadTexture updates the existing texture in place.
            if (drawnFrame != null && (picture.getWidth() != drawnFrame.getWidth() || picture.getHeight() != drawnFrame.getHeight())) {
                GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
                textureId = OpenGlUtils.NO_TEXTURE;
            }
            textureId = OpenGlUtils.loadTexture(picture, textureId, false);
            drawnFrame = picture;
        }
        // Nothing is drawn before the first frame, so the view stays cleared to black.
        if (drawnFrame == null) {
            return;
        }
        // Each eye gets half the view width in VR mode, e.g. 1920 becomes 960; integer division
        // drops an odd pixel.
        int eyes = vrMode ? 2 : 1, width = viewWidth / eyes;
        GPUImageFilter currentFilter = filter;
        // Re-initialises and re-sizes the filter when it changes or when the eye width changes,
        // for example when VR is switched on.
        if (currentFilter != drawnFilter || width != filterWidth) {
            // The old filter is destroyed only if it is being replaced, not when just the width
            // has changed.
            if (drawnFilter != null && drawnFilter != currentFilter) {
                drawnFilter.destroy();
            }
            currentFilter.ifNeedInit();
            currentFilter.onOutputSizeChanged(width, viewHeight);
            drawnFilter = currentFilter;
            filterWidth = width;
        }
        // The texture window is centred on 0.5 with a half-size of 0.5/magnification, so
        // magnification 2 gives u = v = 0.25 and a range of 0.25..0.75. t runs from 0.5+v at the
        // bottom corners to 0.5-v at the top, which shows the bitmap's top-down rows upright.
        float u = 0.5f / magnificationX, v = 0.5f / magnificationY;
        textureBuffer.put(new float[]{0.5f - u, 0.5f + v, 0.5f + u, 0.5f + v, 0.5f - u, 0.5f - v, 0.5f + u, 0.5f - v}).position(0);
        ParticleSystem particles = particleSystem;
        if (particles != null) {
            // Particles advance once per GL frame, before the eye loop, so both eyes draw the same
            // state.
            particles.update(SystemClock.elapsedRealtime());
        }
        for (int i = 0; i < eyes; i++) {
            GLES20.glViewport(width * i, 0, width, viewHeight);
            cubeBuffer.position(0);
            // Both eyes get the same texture coordinates; the cube buffer's position is reset
            // before each pass.
            currentFilter.onDraw(textureId, cubeBuffer, textureBuffer);
            if (particles != null) {
                drawParticles(particles);
            }
        }
    }

    private void drawParticles(ParticleSystem particles) {
        // The particle program is built lazily, once per GL context; onSurfaceCreated sets it back
        // to 0.
        if (particleProgram == 0) {
            particleProgram = OpenGlUtils.loadProgram(PARTICLE_VERTEX, PARTICLE_FRAGMENT);
        }
        // A new particle system gets its texture loaded, after the previous system's texture is
        // deleted.
        if (particles != drawnParticleSystem) {
            if (particleTexture != OpenGlUtils.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[]{particleTexture}, 0);
            }
            // loadTexture with recycle set to true frees this decoded bitmap after the upload.
            Bitmap texture = BitmapFactory.decodeResource(context.getResources(), particles.textureResourceID);
            particleTexture = OpenGlUtils.loadTexture(texture, OpenGlUtils.NO_TEXTURE, true);
            drawnParticleSystem = particles;
        }
        // Each particle takes 7 floats (x, y, size, r, g, b, a), or 28 bytes. Both attributes use
        // a 28-byte stride, and colour starts at float 3.
        FloatBuffer buffer = particles.buffer;
        int count = particles.fill();
        GLES20.glUseProgram(particleProgram);
        // Alpha-blends the particles over the filtered picture; blending is switched off
        // afterwards so the next filter pass is not blended.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        int position = GLES20.glGetAttribLocation(particleProgram, "p");
        int color = GLES20.glGetAttribLocation(particleProgram, "c");
        buffer.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 28, buffer);
        GLES20.glEnableVertexAttribArray(position);
        buffer.position(3);
        GLES20.glVertexAttribPointer(color, 4, GLES20.GL_FLOAT, false, 28, buffer);
        GLES20.glEnableVertexAttribArray(color);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, particleTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(particleProgram, "t"), 0);
        // Draws one point per live particle; a count of 0 draws nothing.
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, count);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(color);
        GLES20.glDisable(GLES20.GL_BLEND);
    }
}
