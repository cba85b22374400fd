package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;

/** A cartoon: the colours smoothed over 3 x 3 pixels and cut to a few levels, with black outlines at strong edges. */
public class MyGPUImageSmoothToonFilter extends GPUImage3x3TextureSamplingFilter {

    public MyGPUImageSmoothToonFilter() {
        super(MyGPUImageSobelEdgeDetectionFilter.HEAD + "vec3 c(vec2 p){return texture2D(inputImageTexture,p).rgb;}"
                + "void main(){vec3 s=(c(textureCoordinate)*4.0+c(leftTextureCoordinate)+c(rightTextureCoordinate)"
                + "+c(topTextureCoordinate)+c(bottomTextureCoordinate))/8.0;"
                + "gl_FragColor=vec4(floor(s*8.0+0.5)/8.0*(1.0-step(0.3,edge())),1.0);}");
    }
}
