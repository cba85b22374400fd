package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;

/** A pencil sketch: dark Sobel edges on white paper. */
public class MyGPUImageSketchFilter extends GPUImage3x3TextureSamplingFilter {

    public MyGPUImageSketchFilter() {
        super(MyGPUImageSobelEdgeDetectionFilter.HEAD + "void main(){gl_FragColor=vec4(vec3(1.0-edge()),1.0);}");
    }
}
