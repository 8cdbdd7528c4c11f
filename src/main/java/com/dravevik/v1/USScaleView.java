/*
 * Draws a vertical ruler with a line down the left edge and horizontal ticks that alternate
 * between full width and 60 % width. It can also draw triangular markers. Values map to pixels by
 * dividing by scale, so ticks fall every 5 units and a marker sits at marker / scale px. setScale
 * stores a new scale and redraws. markers and markerColor are public fields that are read only at
 * draw time.
 */
package com.dravevik.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class USScaleView extends View {

    /**
     * Value units per pixel; the default 0.2 puts a tick every 25 px.
     */
    public double scale = 0.2;
    public int markerColor;
    public float markers[];
    public USScaleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }
    public USScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public USScaleView(Context context) {
        super(context);
    }
    @Override
    public void onDraw(Canvas canvas) {
        Paint linePaint = new Paint();
        Path triangle;
        float width = getWidth();
        float height = getHeight();

        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(5);
        float tickY = 0.0f;
        canvas.drawLine(0, 0, 0, height, linePaint);
        // The first tick sits at y = 1, so it is not drawn over the very top edge.
        tickY++;
        //============================================
        float tickSpacing = (float)(height / (height * scale) * 5.0);
        Boolean longLine = true;
        while(true) {
            if(tickY <= height) {
                if (longLine) {
                    canvas.drawLine(0, tickY, width, tickY, linePaint);
                } else {
                    canvas.drawLine(0, tickY, width * 0.6F, tickY, linePaint);
                }
                longLine = !longLine;
            } else {
                break;
            }
            tickY = tickY + tickSpacing;
        }

        linePaint.setColor(markerColor);
        if (markers != null) {
            for (float marker : markers) {
                triangle = new Path();
                // Each triangle points at the left edge, 20 px wide and 30 px tall. Example:
                // marker 10 at scale 0.2 puts its tip at y = 50.
                triangle.moveTo(0, (float) (marker / scale));
                triangle.lineTo(20, (float) (marker / scale - 15));
                triangle.lineTo(20, (float) (marker / scale + 15));
                triangle.close();
                canvas.drawPath(triangle, linePaint);
            }
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }
}
