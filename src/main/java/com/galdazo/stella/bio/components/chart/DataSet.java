/*
 * Holds one chart series in a fixed-size ring buffer of floats and draws it onto a Canvas as a
 * line, a filled area or a gradient-filled area. addSample appends values and, with auto-rescale
 * on, moves max to fit them. draw maps each screen column to a buffer offset, turns values into
 * pixel heights with valueToPixel, and passes runs of equal height to drawSegment. The min and max
 * fields are the value range shared by adding, drawing and the Transformable getters and setters.
 * An optional DataSetLeader marks the last drawn point.
 */
package com.galdazo.stella.bio.components.chart;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

public class DataSet implements Transformable {

    public enum LineType {
        LINE, FULL, GRADIENT
    }

    private Paint paint = new Paint(0);
    /**
     * Ring buffer whose live values run from offset 0 to offset sampleCount, counted from
     * startIndex and wrapping modulo its length.
     */
    private float[] samples;
    /**
     * Highest offset in use; addSample caps it at samples.length - 1, so a buffer of length N
     * holds at most N values.
     */
    private int sampleCount = 0;
    private int startIndex = 0;
    private float min = 0f, max = 20f;
    public DataSetLeader leader;
    private boolean autoRescale;
    /**
     * Time of the last upward rescale; addSample waits 200 ms after it before recomputing max from
     * the buffer.
     */
    private long lastRescaleTime = 0;
    private float rescaleFactor = 1.1f;
    // keeps track of the largest sample currently in the buffer
    private RunningMax statistics = new RunningMax();
    /**
     * Built on the first GRADIENT draw and then reused, so it keeps the paint colour and height
     * from that draw.
     */
    public LinearGradient gradient;

    public boolean visible = true;

    private LineType lineType = LineType.LINE;

    DataSet(int color, int samples, boolean autoRescale) {
        this.samples = new float[samples];
        this.autoRescale = autoRescale;
        paint.setColor(color);
        paint.setStrokeWidth(2);
    }

    /**
     * With auto-rescale, a sample above max raises max to 1.1 times that sample, e.g. 50 gives 55.
     * Any sample arriving more than 200 ms after the last raise recomputes max from the buffer,
     * which can shrink it.
     */
    public void addSample(float sample) {
        if (autoRescale && sample > max) {
            max = sample * rescaleFactor;
            lastRescaleTime = System.currentTimeMillis();
        }
        if (autoRescale && System.currentTimeMillis() - lastRescaleTime > 200) {
            updateMaxFromSamples();
        }
        // Once sampleCount reaches length - 1, the oldest value leaves the statistics and
        // startIndex advances. With length 4, startIndex 0 and sampleCount 3, the next sample
        // drops samples[0], moves startIndex to 1 and is written at (1 + 3) % 4 = 0.
        if (sampleCount < samples.length - 1) {
            ++sampleCount;
        } else {
            statistics.remove(samples[startIndex]);
            startIndex = (startIndex + 1) % samples.length;
        }
        statistics.add(sample);
        samples[(startIndex + sampleCount) % samples.length] = sample;
    }

    /**
     * Scans every live offset and sets max to the largest value times the rescale factor; the scan
     * starts from 0, so an all-negative buffer gives 0.
     */
    private void updateMaxFromSamples() {
        float max = 0f;
        // The newest sample is at offset sampleCount, so the scan includes it.
        for (int i = 0; i <= sampleCount; ++i) {
            int index = (startIndex + i) % samples.length;
            if (samples[index] > max) {
                max = samples[index];
            }
        }
        this.max = max * rescaleFactor;
    }

    public void clearData() {
        sampleCount = 0;
        startIndex = 0;
        statistics.clear();
        // With sampleCount at 0, this sets max to 0; a fixed range keeps its max.
        if (autoRescale)
            updateMaxFromSamples();
    }

    /**
     * Draws one step between columns x0 and x1. FULL fills from the midpoint of y0 and y1 down to
     * the bottom; GRADIENT strokes the line without a shader, then fills that rectangle with the
     * gradient.
     */
    private void drawSegment(Canvas canvas, int height, int x0, int y0, int x1, int y1) {
        switch (lineType) {
            case FULL:
                canvas.drawRect(x0, (y1 + y0) / 2, x1, height, paint);
                break;
            case LINE:
                canvas.drawLine(x0, y0, x1, y1, paint);
                break;
            case GRADIENT:
                paint.setShader(null);
                canvas.drawLine(x0, y0, x1, y1, paint);
                if (gradient == null) {
                    // The mask keeps the paint colour's RGB and caps its alpha at that of the
                    // first colour.
                    gradient = new LinearGradient(0, height, 10, 0, 0x4CFFFFFF, 0x4CFFFFFF & paint.getColor(), Shader.TileMode.CLAMP);
                }
                paint.setShader(gradient);
                canvas.drawRect(x0, (y1 + y0) / 2, x1, height, paint);
                break;
        }
    }

    /**
     * Linear, floored map from [min, max] to [0, height]: with min 0, max 20 and height 100, value
     * 5 gives 25. Callers subtract the result from height so larger values sit higher.
     */
    int valueToPixel(float value, int height) {
        float range = max - min;
        return (int) Math.floor(height * (value - min) / range);
    }

    public void draw(Canvas canvas, int width, int height, int from) {
        // from is the number of samples spread across width, so stretch is pixels per sample;
        // width 400 and from 100 give 4 columns per sample.
        double stretch = width / (double) from;
        int firstIndex = 0;

        int x0, x1;
        int y0, y1;
        y0 = height - valueToPixel(samples[startIndex], height);
        x0 = x1 = 0;
        y1 = y0;
        boolean onScreen = false;
        // Each pass advances one column and stops once the mapped offset passes sampleCount.
        for (int x2 = 0; x2 < width; x2 = x1 + 1) {
            int index = (int) (x2 / stretch);
            if (index > sampleCount) {
                break;
            }
            firstIndex = (startIndex + index) % samples.length;
            if (Double.isNaN(samples[firstIndex])) {
                // On a NaN sample both run starts move to this column, so the pending flat run at
                // the old height is not drawn and the next valid sample continues from here.
                x0 = x2;
                x1 = x0;
            } else {
                y1 = height - valueToPixel(samples[firstIndex], height);
                // If no point lands inside the view and auto-rescale is on, max is recomputed
                // after drawing.
                if (y1 >= 0 && y1 <= height) {
                    onScreen = true;
                }
                if (x2 >= width) {
                    x2 = width;
                }
                // Columns of equal height are merged: only a height change draws the flat run from
                // x0 at the old height, then the step from the previous column x1 to the new
                // height.
                if (y1 != y0) {
                    if (x2 - x0 > 1) {
                        drawSegment(canvas, height, x0, y0, x2, y0);
                    }
                    drawSegment(canvas, height, x1, y0, x2, y1);
                    y0 = y1;
                    x0 = x2;
                }
                x1 = x2;
            }
        }
        // The loop draws a flat run only when a height change ends it, so the final run is drawn
        // here.
        if (x1 - x0 > 1 && !Double.isNaN(samples[firstIndex])) {
            drawSegment(canvas, height, x0, y0, x1, y1);
        }
        if (leader != null) {
            leader.draw(canvas, x1, y1, height);
        }
        if (!onScreen && autoRescale) {
            updateMaxFromSamples();
        }
    }

    @Override
    public float getMax() {
        return max;
    }

    /**
     * Largest value in the buffer as tracked by the running statistics, unlike getMax, which is
     * the top of the drawn range.
     */
    public float getMaxSample() {
        return statistics.getMax();
    }

    @Override
    public float getMin() {
        return min;
    }

    public int getSamplesMaxCount() {
        return samples.length;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getAutoRescale() {
        return autoRescale;
    }

    public void setAutoRescale(boolean autoRescale) {
        this.autoRescale = autoRescale;
    }

    public void setLeader(DataSetLeader leader) {
        this.leader = leader;
    }

    public LineType getLineType() {
        return lineType;
    }

    public void setLineType(LineType lineType) {
        this.lineType = lineType;
    }

    @Override
    public void setMax(float max) {
        this.max = max;
    }

    @Override
    public void setMin(float min) {
        this.min = min;
    }

    /**
     * Replaces the buffer with a spectrum scaled to 0..1 by its min and max, then fixes the range
     * at 0..1. Raw indices map to slots by the ratio of lengths: with 200 raw points and 100
     * slots, raw 2 and 3 both land in slot 1, and the later one stays.
     */
    public void setSpectrum(float[] spectrumRaw, int len) {
        double max, min;
        max = Double.MIN_VALUE;
        min = Double.MAX_VALUE;
        for (int i = 1; i < spectrumRaw.length; ++i) {
            min = Math.min(min, spectrumRaw[i]);
            max = Math.max(max, spectrumRaw[i]);
        }
        float fRatio = samples.length / (float) spectrumRaw.length;
        for (int i = 0; i < spectrumRaw.length; ++i) {
            int newIndex = (int) (i * fRatio);
            samples[newIndex] = (float) ((spectrumRaw[i] - min) / (max - min));
        }
        startIndex = 0;
        sampleCount = samples.length;
        this.min = 0f;
        this.max = 1f;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void invalidate() {

    }
}
