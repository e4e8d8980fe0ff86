/*
 * Draws a horizontal line across the plot at a threshold value, placed by converting that value to
 * pixels through a reference DataSet, which must be set before the first draw.
 */
package com.galdazo.stella.bio.components.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DataMarker {
    private Paint paint = new Paint(0);
    private DataSet reference;
    private float threshold;

    DataMarker(int color) {
        paint.setColor(color);
    }

    void drawThreshold(Canvas canvas, int viewWidth, int viewHeight) {
        int y = reference.valueToPixel(threshold, viewHeight);
        // Values whose pixel falls outside 0..viewHeight are skipped; y is flipped because canvas
        // y grows downward.
        if (y < 0 || y > viewHeight)
            return;
        y = viewHeight - y;
        canvas.drawLine(0, y, viewWidth, y, paint);
    }

    public void setReference(DataSet reference) {
        this.reference = reference;
    }

    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }
}
