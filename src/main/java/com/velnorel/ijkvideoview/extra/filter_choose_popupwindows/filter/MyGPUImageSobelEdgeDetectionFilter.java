package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImage3x3TextureSamplingFilter;

/** White edges on black: the Sobel gradient of the luminance over each pixel's 3 x 3 neighbours. */
public class MyGPUImageSobelEdgeDetectionFilter extends GPUImage3x3TextureSamplingFilter {

    /** The 3 x 3 sampling inputs, l(p) the luminance at p, and edge() the Sobel gradient length here. */
    public static final String HEAD = "precision mediump float;uniform sampler2D inputImageTexture;varying vec2 textureCoordinate;"
            + "varying vec2 leftTextureCoordinate;varying vec2 rightTextureCoordinate;varying vec2 topTextureCoordinate;"
            + "varying vec2 topLeftTextureCoordinate;varying vec2 topRightTextureCoordinate;varying vec2 bottomTextureCoordinate;"
            + "varying vec2 bottomLeftTextureCoordinate;varying vec2 bottomRightTextureCoordinate;"
            + "float l(vec2 p){return dot(texture2D(inputImageTexture,p).rgb,vec3(0.299,0.587,0.114));}"
            + "float edge(){float tl=l(topLeftTextureCoordinate),t=l(topTextureCoordinate),tr=l(topRightTextureCoordinate),"
            + "ml=l(leftTextureCoordinate),mr=l(rightTextureCoordinate),bl=l(bottomLeftTextureCoordinate),"
            + "b=l(bottomTextureCoordinate),br=l(bottomRightTextureCoordinate);"
            + "return length(vec2(tr+2.0*mr+br-tl-2.0*ml-bl,bl+2.0*b+br-tl-2.0*t-tr));}";

    public MyGPUImageSobelEdgeDetectionFilter() {
        super(HEAD + "void main(){gl_FragColor=vec4(vec3(edge()),1.0);}");
    }
}
