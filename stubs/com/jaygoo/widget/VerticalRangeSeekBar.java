// Stand-in for the RangeSeekBar library's VerticalRangeSeekBar (com.jaygoo.widget): the bar upright,
// its minimum at the bottom.
package com.jaygoo.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VerticalRangeSeekBar extends RangeSeekBar {
    public VerticalRangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        vertical = true;
    }
}
