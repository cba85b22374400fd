/*
 * Base class for the animated filters. Subclasses pass only a main function, which is appended to
 * HEAD and compiled with the library's pass-through vertex shader. After the program is built,
 * onInit looks up the time and size uniforms. Before each draw, onDrawArraysPre sets them, so
 * every subclass shader can read both.
 */
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

import android.opengl.GLES20;
import android.os.SystemClock;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

/** A filter whose fragment shader moves with time: it gets the seconds (time) and the output size (size). */
abstract class TimeFilter extends GPUImageFilter {

    static final String HEAD = "precision highp float;varying vec2 textureCoordinate;uniform sampler2D inputImageTexture;"
            + "uniform float time;uniform vec2 size;vec4 at(vec2 p){return texture2D(inputImageTexture,p);}"
            + "float rand(float n){return fract(sin(n)*43758.5453);}";

    /**
     * Animation time counts from when the filter object is created, not from its first draw.
     */
    private final long startTime = SystemClock.elapsedRealtime();
    private int timeLocation, sizeLocation;

    TimeFilter(String main) {
        super(NO_FILTER_VERTEX_SHADER, HEAD + main);
    }

    @Override
    public void onInit() {
        super.onInit();
        timeLocation = GLES20.glGetUniformLocation(getProgram(), "time");
        sizeLocation = GLES20.glGetUniformLocation(getProgram(), "size");
    }

    @Override
    protected void onDrawArraysPre() {
        // Seconds since creation, wrapped every hour; for example, 3725500 ms gives 125500 % ...
        // that is 125.5. The wrap keeps the float passed to the shader small.
        GLES20.glUniform1f(timeLocation, (SystemClock.elapsedRealtime() - startTime) % 3600000 / 1000f);
        GLES20.glUniform2f(sizeLocation, getOutputWidth(), getOutputHeight());
    }
}
