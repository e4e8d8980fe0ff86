/*
 * Draws several sample series, horizontal threshold markers and dashed scales on a SurfaceView
 * from a background thread at about 60 frames per second. The surface callbacks start the thread
 * whenever the surface is created or changed, first stopping and joining any earlier thread; they
 * stop it the same way when the surface is destroyed. The scales are drawn into a cached bitmap
 * that is rebuilt only when a scale reports it needs repaint, and markers and sets are drawn over
 * it left of the scale labels. Pinch gestures rescale scales and sets together, keeping the span
 * at least minDiff before capping max at maxScale.
 */
package com.galdazo.stella.bio.components.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.crashlytics.android.Crashlytics;
import com.galdazo.stella.bio.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DataChart extends SurfaceView {
    private final List<DataSet> sets = new ArrayList<>();
    private final List<DataMarker> markers = new ArrayList<>();
    private final List<DataScale> scales = new ArrayList<>();
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Paint backgroundPaint = new Paint(0);
    /**
     * Default capacity for new sets, also passed to every set's draw call.
     */
    private int samplesCount = 1024;
    /**
     * Pixels left free below the scales, markers and sets.
     */
    private int bottomMargin = 10;
    private float maxScale = 200;
    private float minDiff = 2f;
    /**
     * Width of the widest scale label, recomputed only by drawScales; the plot area is the view
     * width minus this minus 2.
     */
    private int scaleLabelWidth = 100;

    private volatile boolean running;
    private boolean autoScale = false;

    /**
     * Shared by the UI thread, which nulls it on pinch or when a scale is added, and the draw
     * thread; null means it is rebuilt on the next frame.
     */
    private Bitmap cachedBackground;
    private Thread drawThread;

    public DataChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundPaint.setColor(context.getResources().getColor(R.color.chart_background));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float scale = 1 / detector.getScaleFactor();
                applyScale(scale, scales);
                applyScale(scale, sets);
                // Dropping the cached scales forces a rebuild on the next frame.
                cachedBackground = null;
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
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Stops and joins any earlier draw thread before starting a new one, so the old
                // loop has ended first.
                if (running) {
                    surfaceDestroyed(holder);
                }
                startDrawThread(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (running) {
                    surfaceDestroyed(holder);
                }
                startDrawThread(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Blocks the UI thread until the draw thread sees running false and returns, so
                // nothing draws to the surface after this callback.
                running = false;
                try {
                    if (drawThread != null)
                        drawThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        getHolder().setKeepScreenOn(true);
    }

    private void applyScale(float scale, Collection<? extends Transformable> data) {
        for (Transformable set : data) {
            float newRange = (set.getMax() - set.getMin()) * scale;
            // Example with minDiff 2 and maxScale 200: min 0, max 3 and scale 0.5 give a span of
            // 1.5, raised to 2; max 150 and scale 2 give 300, capped at 200.
            newRange = Math.max(minDiff, newRange);
            set.setMax(Math.min(set.getMin() + newRange, maxScale));
            set.invalidate();
        }
    }

    /**
     * Fills the background and draws every scale into the given canvas, updating scaleLabelWidth
     * as a side effect; this serves both the cached bitmap and the direct fallback.
     */
    private void drawScales(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        scaleLabelWidth = 0;
        for (DataScale scale : scales) {
            scale.draw(canvas, width, height - bottomMargin);
            scaleLabelWidth = Math.max(scale.getMaxScale(), scaleLabelWidth);
        }
    }

    private void startDrawThread(final SurfaceHolder holder) {
        running = true;
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    if (!holder.getSurface().isValid())
                        continue;
                    // isAttachedToWindow exists only from API 19, so older devices skip this
                    // check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isAttachedToWindow())
                        continue;
                    long startTime = SystemClock.elapsedRealtime();
                    try {
                        final Canvas canvas = holder.lockCanvas();
                        // A null canvas skips the frame without sleeping.
                        if (canvas == null)
                            continue;
                        try {
                            drawInternal(canvas);
                        } finally {
                            holder.unlockCanvasAndPost(canvas);
                        }
                        // Checked after posting, so a stop requested mid-frame ends the thread
                        // without the sleep and shortens the join in surfaceDestroyed.
                        if (!running) {
                            return;
                        }
                        // Integer 16 ms budget: a 10 ms frame sleeps 6 ms.
                        long sleepTime = (1000 / 60) - (SystemClock.elapsedRealtime() - startTime);
                        if (sleepTime > 0) {
                            try {
                                Thread.sleep(sleepTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        // Any failure is reported to Crashlytics, the surface is released if still
                        // valid, and the thread ends; a new one starts only on a later
                        // surfaceCreated or surfaceChanged.
                        Crashlytics.getInstance().core.logException(e);
                        e.printStackTrace();
                        try {
                            if (holder.getSurface().isValid()) {
                                holder.getSurface().release();
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        break;
                    }
                }
            }
        });
        drawThread.setName("ChartDrawThread");
        drawThread.start();
    }

    public DataMarker addDataMarker(int color) {
        DataMarker result = new DataMarker(color);
        markers.add(result);
        return result;
    }

    public DataScale addDataScale(int color) {
        DataScale scale = new DataScale(color, color);
        scales.add(scale);
        cachedBackground = null;
        return scale;
    }

    public DataScale addDataScale(int color, int subcolor) {
        DataScale scale = new DataScale(color, subcolor);
        scales.add(scale);
        cachedBackground = null;
        return scale;
    }

    public DataSet addDataSet(int color) {
        // Capacity comes from samplesCount at the time of the call.
        return addDataSet(color, false);
    }

    public DataSet addDataSet(int color, int size, boolean overlap) {
        DataSet result = new DataSet(color, size, overlap);
        sets.add(result);
        return result;
    }

    public DataSet addDataSet(int color, boolean overlap) {
        DataSet result = new DataSet(color, samplesCount, overlap);
        sets.add(result);
        return result;
    }

    /**
     * The set index follows creation order; an index out of range makes List.get throw.
     */
    public void addSample(int set, float value) {
        sets.get(set).addSample(value);
        invalidate();
    }

    public void drawInternal(Canvas canvas) {
        if (canvas == null)
            return;
        int width = getWidth();
        int height = getHeight();
        if (autoScale) {
            // Float.MIN_VALUE is the smallest positive float, so with no sets, or only maxima at
            // or below zero, every scale gets that tiny positive max.
            float max = Float.MIN_VALUE;
            for (DataSet set : sets) {
                float setMax = set.getMaxSample();
                if (setMax > max)
                    max = setMax;
            }
            for (DataScale scale : scales) {
                // setMax flags a repaint only when the value changes, so an unchanged maximum
                // keeps the cached bitmap.
                scale.setMax(max);
            }
        }
        // Any scale that changed forces the cached bitmap to be recycled and rebuilt.
        // A pinch on the UI thread may drop it at any time, so this frame keeps its own reference.
        Bitmap background = cachedBackground;
        for (DataScale scale : scales) {
            if (scale.isNeedsRepaint()) {
                if (background != null)
                    background.recycle();
                background = null;
                break;
            }
        }
        // The destination Rect stretches a bitmap built at an earlier view size to the current
        // one.
        if (background == null)
            cachedBackground = background = prepareBackground();
        if (background != null)
            canvas.drawBitmap(background, null, new Rect(0, 0, width, height), null);
        else
            drawScales(canvas);
        // Markers and sets share the plot area left of the labels, using the scaleLabelWidth left
        // by the last drawScales call.
        for (int markerId = 0; markerId < markers.size(); markerId++) {
            DataMarker marker = markers.get(markerId);
            marker.drawThreshold(canvas, width - scaleLabelWidth - 2, height - bottomMargin);
        }
        for (int setId = 0; setId < sets.size(); setId++) {
            DataSet set = sets.get(setId);
            if (set.visible)
                set.draw(canvas, width - scaleLabelWidth - 2, height - bottomMargin, samplesCount);
        }
    }

    public float getMaxScale() {
        return maxScale;
    }

    public int getSamplesCount() {
        return samplesCount;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Renders the scales into a full-view ARGB_8888 bitmap; a width or height of 0 makes
     * createBitmap throw, which ends the draw loop through its catch.
     */
    public Bitmap prepareBackground() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        if (bitmap != null) {
            Canvas canvas = new Canvas(bitmap);
            drawScales(canvas);
        }
        return bitmap;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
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

    public void setMinDiff(float minDiff) {
        this.minDiff = minDiff;
    }

    /**
     * Applies to sets added later through addDataSet(color) or addDataSet(color, overlap) and to
     * every later draw call; existing sets are not resized here.
     */
    public void setSamplesCount(int samplesCount) {
        this.samplesCount = samplesCount;
    }

    /**
     * setId and markerId below are indices in creation order, as in addSample.
     */
    public void setSpectrum(int setId, float[] values, int size) {
        sets.get(setId).setSpectrum(values, size);
        invalidate();
    }

    public void setThreshold(int markerId, float value) {
        markers.get(markerId).setThreshold(value);
        invalidate();
    }
}
