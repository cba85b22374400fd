package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Now and then bands of lines jump sideways and the colours split. */
public class GlitchFilter extends TimeFilter {

    public GlitchFilter() {
        super("void main(){vec2 uv=textureCoordinate;float t=floor(time*12.0);"
                + "uv.x+=(rand(floor(uv.y*30.0)+t)-0.5)*0.12*step(0.6,rand(t));float s=0.012*step(0.6,rand(t+7.0));"
                + "gl_FragColor=vec4(at(uv+vec2(s,0.0)).r,at(uv).g,at(uv-vec2(s,0.0)).b,1.0);}");
    }
}
