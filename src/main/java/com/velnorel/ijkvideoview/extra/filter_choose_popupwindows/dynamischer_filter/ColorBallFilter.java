/*
 * Draws six balls whose centres move on sine and cosine paths of time. Each ball is blended 60
 * percent over the picture with a soft edge, and x distances are scaled by the aspect ratio so the
 * balls stay round.
 */
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Coloured balls float across the picture. */
public class ColorBallFilter extends TimeFilter {

    public ColorBallFilter() {
        super("void main(){vec2 a=vec2(size.x/size.y,1.0);vec3 o=at(textureCoordinate).rgb;for(int i=0;i<6;i++){float k=float(i);"
                + "vec2 c=vec2(0.5+0.4*sin(time*0.5+k*1.7),0.5+0.4*cos(time*0.7+k*2.3));"
                + "o=mix(o,0.5+0.5*sin(vec3(k,k+2.0,k+4.0)),0.6*smoothstep(0.1,0.08,length((textureCoordinate-c)*a)));}"
                + "gl_FragColor=vec4(o,1.0);}");
    }
}
