package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Square tiles whose size grows and shrinks. */
public class MosaicFilter extends TimeFilter {

    public MosaicFilter() {
        super("void main(){vec2 cell=vec2(18.0+10.0*sin(time*1.5))/size;"
                + "gl_FragColor=at((floor(textureCoordinate/cell)+0.5)*cell);}");
    }
}
