/*
 * Divides the aspect-corrected picture into a grid ten cells high that shifts with time and sways
 * sideways. Each cell holds one randomly offset flake, and another random draw per cell hides some
 * flakes. Pixels are blended toward white only where a visible flake falls.
 */
package com.velnorel.ijkvideoview.extra.filter_choose_popupwindows.dynamischer_filter;

/** Snow flakes fall over the picture and sway. */
public class SnowFlakeFilter extends TimeFilter {

    public SnowFlakeFilter() {
        super("void main(){vec2 p=textureCoordinate*vec2(size.x/size.y,1.0)*10.0;p.y-=time*0.8;p.x+=sin(time+p.y)*0.2;"
                + "vec2 i=floor(p);float k=i.x*57.0+i.y*113.0;vec2 f=fract(p)-0.5-(vec2(rand(k),rand(k+1.0))-0.5)*0.6;"
                + "float s=smoothstep(0.08,0.0,length(f))*step(0.4,rand(k+2.0));"
                + "gl_FragColor=vec4(mix(at(textureCoordinate).rgb,vec3(1.0),s),1.0);}");
    }
}
