/*
 * Draws dashed horizontal grid lines with labels at round steps between min and max, and can
 * follow a reference DataSet's range. Setters mark needsRepaint; draw then recomputes step, count
 * and labels, at most once per 100 ms. The owning chart reads needsRepaint to decide when to
 * rebuild its cached background. Label building, drawing and label-width reads are synchronized,
 * so the draw thread never sees a half-built label array.
 */
package com.galdazo.stella.bio.components.chart;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.Log;

public class DataScale implements Transformable {
    private double origin;
    private boolean needsRepaint;
    private ScaleLabel[] labels;
    /**
     * Wall-clock time of the last relayout, used for the 100 ms wait.
     */
    private long lastLayoutTime = 0;
    private int color = 0xFF0000FF, subColor = 0xFF0000FF;
    private float min = 0, max = 150, step = 10;
    private int steps = 5;
    private DataSet reference;
    private Paint linePaint = new Paint(0), textPaint = new Paint(0);
    private String format = "%.0f";
    private String subFormat = "%.2f";

    public DataScale(int color, int subcolor) {
        this.color = color;
        this.subColor = subcolor;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        textPaint.setTextSize(24);
        rebuildLabels();
    }


    synchronized void rebuildLabels() {
        labels = new ScaleLabel[steps];
        for (int j = 0; j < steps; j++) {
            // Steps below 1 use subFormat so fractional labels show decimals; widths are measured
            // here for right-aligned drawing.
            final String stepText = String.format(step < 1f ? subFormat : format, origin + (double) step * j);
            labels[j] = new ScaleLabel(stepText, textPaint.measureText(stepText));
        }
    }

    public synchronized void draw(Canvas canvas, int viewWidth, int viewHeight) {
        linePaint.setColor(color);
        textPaint.setColor(subColor);
        // Follows the reference's range when either end differs by more than 0.01.
        if (reference != null && (Math.abs(reference.getMax() - max) > 0.01 || Math.abs(reference.getMin() - min) > 0.01)) {
            max = reference.getMax();
            min = reference.getMin();
            needsRepaint = true;
        }
        long timeSinceLayout = System.currentTimeMillis() - lastLayoutTime;
        if (needsRepaint && timeSinceLayout >= 100) {
            // Half of the power of ten just above a tenth of the span: span 150 gives 15, log10
            // about 1.18, ceil 2, 100 / 2 = 50, so steps = 3 and the labels are 0, 50, 100 when
            // min is 0.
            step = (float) Math.pow(10, Math.ceil(Math.log10((max - min) / 10f))) / 2f;
            steps = (int) Math.ceil((max - min) / step);
            // The cap of 30 bounds how many lines and labels are built.
            if (steps > 30)
                steps = 30;
            origin = Math.ceil(min / step) * step;
            rebuildLabels();
            lastLayoutTime = System.currentTimeMillis();
        }
        for (int j = 0; j < steps; j++) {
            // Maps linearly so that min sits at the bottom edge and max at the top of viewHeight.
            float scale = viewHeight / (max - min);
            final int y = viewHeight - (int) (scale * (origin - min + step * j));
            canvas.drawLine(0, y, viewWidth, y, linePaint);
            canvas.drawText(labels[j].text, viewWidth - labels[j].width, y - 2, textPaint);
        }
        // Cleared on every draw, including frames where the 100 ms wait skipped the relayout.
        needsRepaint = false;
    }

    @Override
    public float getMax() {
        return max;
    }

    /**
     * Pixel width of the widest label, truncated to int; the charts use it to reserve the label
     * column.
     */
    public synchronized int getMaxScale() {
        int result = 0;
        for (ScaleLabel label : labels) {
            result = (int) Math.max(result, label.width);
        }
        return result;
    }

    @Override
    public float getMin() {
        return min;
    }

    @Override
    public void invalidate() {
        needsRepaint = true;
    }

    public boolean isNeedsRepaint() {
        return needsRepaint;
    }

    public DataScale setColor(int color) {
        if (color != this.color)
            needsRepaint = true;
        this.color = color;
        return this;
    }

    public DataScale setFormat(String format) {
        this.format = format;
        needsRepaint = true;
        return this;
    }

    @Override
    public void setMax(float max) {
        if (this.max != max)
            needsRepaint = true;
        Log.i("DataScale", "max: " + this.max);
        this.max = max;
    }

    @Override
    public void setMin(float min) {
        if (this.min != min)
            needsRepaint = true;
        this.min = min;
    }

    public DataScale setReference(DataSet set) {
        reference = set;
        needsRepaint = true;
        return this;
    }

    /**
     * Labels are rebuilt at once with the current origin and step, but the next relayout in draw
     * recomputes steps.
     */
    public DataScale setSteps(int steps) {
        this.steps = steps;
        rebuildLabels();
        return this;
    }

    public DataScale setSubFormat(String subFormat) {
        this.subFormat = subFormat;
        needsRepaint = true;
        return this;
    }

    static class ScaleLabel {
        float width;
        String text;

        public ScaleLabel(String text, float width) {
            this.width = width;
            this.text = text;
        }
    }
}
