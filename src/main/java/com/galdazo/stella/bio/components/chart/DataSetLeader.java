/*
 * Draws the marker for a series' last point: a light ring with a coloured dot on top, a vertical
 * guide line the full chart height, and optional text at the top edge. Setters change the dot,
 * line and text colours and the label.
 */
package com.galdazo.stella.bio.components.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class DataSetLeader {

    private Paint dotPaint = new Paint(0);
    private Paint ringPaint = new Paint(0);
    private Paint linePaint = new Paint(0);
    private Paint textPaint = new Paint(0);
    private String text;

    public DataSetLeader() {
        dotPaint.setColor(Color.parseColor("#fe5629"));
        ringPaint.setColor(Color.parseColor("#efefef"));
        linePaint.setColor(Color.BLACK);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(44);
    }

    public void draw(Canvas canvas, int x, int y, int height) {
        canvas.drawCircle(x, y, 24, ringPaint);
        canvas.drawCircle(x, y, 16, dotPaint);
        canvas.drawLine(x, 0, x, height, linePaint);
        if (text != null) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            // Centres the text on x and puts its baseline at the text's own bound height, so it
            // sits just inside the top edge.
            canvas.drawText(text, x - bounds.width() / 2, bounds.height(), textPaint);
        }
    }

    public void setColor(int color) {
        this.dotPaint.setColor(color);
    }

    public void setLineColor(int color) {
        this.linePaint.setColor(color);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextColor(int color) {
        this.textPaint.setColor(color);
    }
}
