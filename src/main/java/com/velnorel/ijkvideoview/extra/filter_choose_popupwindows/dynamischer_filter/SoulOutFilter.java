package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** A fading, growing copy of the picture leaves it again and again, as a soul leaving the body. */
public class SoulOutFilter extends TimeFilter {

    public SoulOutFilter() {
        super("void main(){float p=fract(time/0.8);vec2 uv=0.5+(textureCoordinate-0.5)/(1.0+0.5*p);"
                + "gl_FragColor=mix(at(textureCoordinate),at(uv),0.4*(1.0-p));}");
    }
}
