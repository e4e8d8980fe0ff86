/*
 * Draws a row of vertical bars over one or more dashed scales on a SurfaceView. A background
 * thread, started when the view is attached and stopped when it is detached, redraws about 60
 * times a second. Pinch gestures rescale the upper limit of every scale and bar together, capped
 * at maxScale. Bars and scales are created through addDataBar and addDataScale and kept in lists
 * that the draw thread walks on every frame.
 */
package com.galdazo.stella.bio.components.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galdazo.stella.bio.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BarChart extends SurfaceView {
    private final List<DataBar> bars = new ArrayList<>();
    private final List<DataScale> scales = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Written on the UI thread and read by the draw thread; volatile makes a stop request visible
     * to the loop.
     */
    private volatile boolean running;
    /**
     * Upper bound on any max set by a pinch; by default there is no limit.
     */
    private float maxScale = Float.MAX_VALUE;
    private Paint backgroundPaint = new Paint(0);

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(context.getResources().getColor(R.color.chart_background));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Spreading the fingers gives a factor above 1, so its inverse narrows the visible
                // range and zooms in; pinching together widens it.
                final float scale = 1 / detector.getScaleFactor();
                applyScale(scale, scales);
                applyScale(scale, bars);
                invalidate();
                return true;
            }

        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
    }

    /**
     * Keeps each item's min fixed and multiplies its span: min 0, max 100 and scale 0.8 give max
     * 80, never above maxScale.
     */
    private void applyScale(float scale, Collection<? extends Transformable> data) {
        for (Transformable set : data) {
            float newRange = (set.getMax() - set.getMin()) * scale;
            set.setMax(Math.min(set.getMin() + newRange, maxScale));
            set.invalidate();
        }
    }

    public DataBar addDataBar(int color) {
        DataBar result = new DataBar(color);
        bars.add(result);
        return result;
    }

    public DataScale addDataScale(int color) {
        DataScale scale = new DataScale(color, color);
        scales.add(scale);
        return scale;
    }

    /**
     * Paints the background, then each scale across the full width. The width left of the widest
     * scale label is then split evenly among the visible bars, which are drawn left to right, one
     * per bin.
     */
    public void drawInternal(Canvas canvas) {
        if (canvas == null)
            return;
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        int offset = 0;
        int maxScaleLabelWidth = 0;
        for (DataScale scale : scales) {
            // Scales get a height 10 pixels short of the view, while bars below use the full
            // canvas height.
            scale.draw(canvas, width, height - 10);
            maxScaleLabelWidth = Math.max(scale.getMaxScale(), maxScaleLabelWidth);
        }
        int activeBarCount = 0;
        for (DataBar bar : bars) {
            if (bar.visible)
                activeBarCount++;
        }
        if (activeBarCount > 0) {
            // Example: width 1000 and widest label 98 give plotWidth 900; with 3 visible bars each
            // bin is 300, so the bars span 0–300, 300–600 and 600–900. Any integer remainder stays
            // unused on the right.
            int plotWidth = width - maxScaleLabelWidth - 2;
            int binWidth = plotWidth / activeBarCount;
            int barEnd = binWidth;
            for (DataBar bar : bars) {
                if (bar.visible) {
                    bar.draw(canvas, offset, barEnd);
                    offset += binWidth;
                    barEnd += binWidth;
                }
            }
        }
    }

    public float getMaxScale() {
        return maxScale;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        final SurfaceHolder holder = getHolder();
        // Keeps the display awake while this surface is shown.
        holder.setKeepScreenOn(true);
        running = true;
        // Render loop: draw, post, then sleep out the rest of the frame budget. An exception while
        // posting ends the loop and the thread.
        Thread drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // Continue skips the sleep, so this check repeats at once until the surface is
                    // valid.
                    if (!holder.getSurface().isValid())
                        continue;
                    long startTime = SystemClock.elapsedRealtime();
                    final Canvas canvas = holder.lockCanvas();
                    if (canvas == null)
                        continue;
                    drawInternal(canvas);
                    try {
                        holder.unlockCanvasAndPost(canvas);
                        // 1000 / 60 is integer 16 ms; a frame that took 10 ms sleeps 6, and one
                        // that took 16 ms or more does not sleep.
                        long sleepTime = (1000 / 60) - (SystemClock.elapsedRealtime() - startTime);
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        drawThread.setName("ChartDrawThread");
        drawThread.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The draw thread exits after finishing its current frame; it is not joined here.
        running = false;
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event; returning true keeps the rest of the gesture coming to
        // this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    public int getColor() {
        return backgroundPaint.getColor();
    }

    public void setColor(int color) {
        backgroundPaint.setColor(color);
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }
}
