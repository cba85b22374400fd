package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Turning rays of warm light fall from the top centre. */
public class HolyLightFilter extends TimeFilter {

    public HolyLightFilter() {
        super("void main(){vec2 d=textureCoordinate-vec2(0.5,0.0);"
                + "float ray=pow(max(0.0,sin(atan(d.x,d.y)*12.0+time)),4.0)*max(0.0,1.0-length(d));"
                + "gl_FragColor=vec4(at(textureCoordinate).rgb+vec3(1.0,0.95,0.7)*ray*0.6,1.0);}");
    }
}
