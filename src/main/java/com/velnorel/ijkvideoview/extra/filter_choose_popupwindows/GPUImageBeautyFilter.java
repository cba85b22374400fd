/*
 * Builds a smoothing filter on GPUImage's 3x3 texture sampling filter, reusing the shader header
 * from MyGPUImageSobelEdgeDetectionFilter. The fragment shader gives the centre pixel weight 1.
 * Each of the eight neighbours gets a weight that falls from 1 to 0 as its colour distance from
 * the centre rises from 0 to 0.12. The weighted sum is divided by the total weight, then raised to
 * the power 0.85.
 */
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows;

import com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter.MyGPUImageSobelEdgeDetectionFilter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;

/**
 * Beauty: smooths skin by averaging the neighbours (3 pixels apart) that are close in colour, so that edges stay
 * sharp, and brightens the picture a little.
 */
public class GPUImageBeautyFilter extends GPUImage3x3TextureSamplingFilter {

    public GPUImageBeautyFilter() {
        super(MyGPUImageSobelEdgeDetectionFilter.HEAD + "vec3 o;vec4 acc;"
                + "void add(vec2 p){vec3 n=texture2D(inputImageTexture,p).rgb;float w=1.0-smoothstep(0.0,0.12,distance(n,o));acc+=vec4(n*w,w);}"
                + "void main(){o=texture2D(inputImageTexture,textureCoordinate).rgb;acc=vec4(o,1.0);"
                + "add(leftTextureCoordinate);add(rightTextureCoordinate);add(topTextureCoordinate);add(bottomTextureCoordinate);"
                + "add(topLeftTextureCoordinate);add(topRightTextureCoordinate);add(bottomLeftTextureCoordinate);add(bottomRightTextureCoordinate);"
                + "gl_FragColor=vec4(pow(acc.rgb/acc.a,vec3(0.85)),1.0);}");
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Runs on every size change, so the step stays 3 pixels at any output size. For example,
        // width 1280 gives 3/1280, about 0.00234 in texture coordinates.
        setTexelWidth(3f / width);
        setTexelHeight(3f / height);
    }
}
