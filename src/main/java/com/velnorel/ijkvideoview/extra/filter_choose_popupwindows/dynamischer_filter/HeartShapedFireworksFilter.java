package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Fireworks whose sparks fly out in the shape of a heart. */
public class HeartShapedFireworksFilter extends FireworksFilter {

    public HeartShapedFireworksFilter() {
        super("vec2(16.0*sin(t)*sin(t)*sin(t),-(13.0*cos(t)-5.0*cos(2.0*t)-2.0*cos(3.0*t)-cos(4.0*t)))/16.0");
    }
}
