/*
 * A single bar for BarChart. The current value is drawn opaque over a half-transparent bar at the
 * highest value set so far, and both heights are scaled against max with the floor fixed at zero.
 */
package com.galdazo.stella.bio.components.chart;

import android.graphics.Canvas;
import android.graphics.Paint;

public class DataBar implements Transformable {

    private float max, peak, value;
    private Paint valuePaint = new Paint(0), barPaint = new Paint(0);
    public boolean visible = true;

    public DataBar(int color) {
        valuePaint.setColor(color);
        barPaint.setColor(color);
        barPaint.setAlpha(127);
    }

    int scaleToHeight(float value, int viewHeight) {
        // Linear from 0 to max: view height 400, max 200 and value 50 give 100 pixels.
        return (int) (viewHeight * value / max);
    }

    public void draw(Canvas canvas, int start, int end) {
        // The bar is a fixed 100 pixels wide and centred in its bin, whatever the bin width.
        int paintWidth = 100;
        int center = start + (end - start) / 2;
        final int barHeight = scaleToHeight(peak, canvas.getHeight());
        final int valueHeight = scaleToHeight(value, canvas.getHeight());
        // The peak is drawn first so that the current value paints over its lower part.
        canvas.drawRect(center - paintWidth / 2, canvas.getHeight() - barHeight, center + paintWidth / 2, canvas.getHeight(), barPaint);
        canvas.drawRect(center - paintWidth / 2, canvas.getHeight() - valueHeight, center + paintWidth / 2, canvas.getHeight(), valuePaint);
    }

    @Override
    public void invalidate() {
        // NON OP
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void setMax(float max) {
        this.max = max;
    }

    @Override
    public void setMin(float min) {
        // NON OP
    }

    @Override
    public float getMin() {
        // The floor is fixed at 0, so chart pinch scaling only moves max.
        return 0f;
    }

    @Override
    public float getMax() {
        return max;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        // Peak only ever rises; nothing here resets it.
        if (value > peak)
            peak = value;
    }
}
