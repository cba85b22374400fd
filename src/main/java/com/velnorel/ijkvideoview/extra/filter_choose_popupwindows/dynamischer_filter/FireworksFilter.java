package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Every two seconds a burst of sparks opens from a random point and fades. */
public class FireworksFilter extends TimeFilter {

    public FireworksFilter() {
        this("vec2(cos(t),sin(t))");
    }

    /** shape: where spark t (0..2 pi) flies, as a GLSL vec2 of about unit size. */
    FireworksFilter(String shape) {
        super("void main(){vec2 a=vec2(size.x/size.y,1.0);float n=floor(time/2.0);float p=fract(time/2.0);"
                + "vec2 c=vec2(0.3+0.4*rand(n),0.25+0.3*rand(n+5.0));vec3 col=0.5+0.5*sin(vec3(n,n+2.0,n+4.0));float l=0.0;"
                + "for(int i=0;i<30;i++){float t=float(i)*0.20944;vec2 q=c+" + shape + "*p*0.25/a;"
                + "l+=0.0015/max(length((textureCoordinate-q)*a),0.001);}"
                + "gl_FragColor=vec4(at(textureCoordinate).rgb+col*l*(1.0-p),1.0);}");
    }
}
