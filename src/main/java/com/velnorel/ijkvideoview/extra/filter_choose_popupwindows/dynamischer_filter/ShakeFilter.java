package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Beats: the picture zooms in with its red and blue drifting apart, then snaps back. */
public class ShakeFilter extends TimeFilter {

    public ShakeFilter() {
        super("void main(){float p=fract(time/0.7);vec2 uv=0.5+(textureCoordinate-0.5)/(1.0+0.1*p);vec2 o=vec2(0.02*p);"
                + "gl_FragColor=vec4(at(uv+o).r,at(uv).g,at(uv-o).b,1.0);}");
    }
}
