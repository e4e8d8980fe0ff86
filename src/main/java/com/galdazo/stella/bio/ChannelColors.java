/*
 * Lookup tables of display colours with eight entries each, indexed by channel number; entries at
 * index 5 and above are all the same grey.
 */
package com.galdazo.stella.bio;

import android.graphics.Color;

public class ChannelColors {
    public static final int[] COLORS = new int[]{
        Color.RED,
        Color.parseColor("#54C3F1"),
        Color.YELLOW,
        Color.WHITE,
        Color.parseColor("#717c80"),
        Color.GRAY,
        Color.GRAY,
        Color.GRAY,
    };

    /**
     * Chart variant, indexed by channel number when the calibration chart adds data sets; differs
     * from COLORS only at index 3.
     */
    public static final int[] CHART_COLORS = new int[]{
            Color.RED,
            Color.parseColor("#54C3F1"),
            Color.YELLOW,
            0xFFAFAB85,
            Color.parseColor("#717c80"),
            Color.GRAY,
            Color.GRAY,
            Color.GRAY,
    };
}
