package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** The picture swirls about its centre and breathes in and out over a trail of itself. */
public class VertigoFilter extends TimeFilter {

    public VertigoFilter() {
        super("void main(){vec2 d=textureCoordinate-0.5;float a=0.4*sin(time*2.0)*max(0.0,1.0-length(d)*2.0);"
                + "vec2 uv=0.5+mat2(cos(a),sin(a),-sin(a),cos(a))*d*(0.92+0.08*sin(time*3.0));"
                + "gl_FragColor=mix(at(uv),at(textureCoordinate),0.3);}");
    }
}
