package com.dravevik.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class USScaleView extends View {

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
        Paint borderLine = new Paint();
        Path point;
        float width = getWidth();
        float height = getHeight();

        borderLine.setColor(Color.WHITE);
        borderLine.setStyle(Paint.Style.FILL);
        borderLine.setStrokeWidth(5);
        // Ticks start at y = 1, next to the left border line.
        float linez = 0.0f;
        canvas.drawLine(0, 0, 0, height, borderLine);
        linez++;
        //============================================
        float aridouQ = (float)(height / (height * scale) * 5.0);
        Boolean longLine = true;
        while(true) {
            if(linez <= height) {
                if (longLine) {
                    canvas.drawLine(0, linez, width, linez, borderLine);
                } else {
                    canvas.drawLine(0, linez, width * 0.6F, linez, borderLine);
                }
                longLine = !longLine;
            } else {
                break;
            }
            linez = linez + aridouQ;
        }

        borderLine.setColor(markerColor);
        if (markers != null) {
            for (float marker : markers) {
                point = new Path();
                // Each marker is drawn at y = marker / scale as a triangle 20 px wide and 30 px
                // tall, with its point on the left edge.
                point.moveTo(0, (float) (marker / scale));
                point.lineTo(20, (float) (marker / scale - 15));
                point.lineTo(20, (float) (marker / scale + 15));
                point.close();
                canvas.drawPath(point, borderLine);
            }
        }
    }

    public void setScale(float scale) {
        this.scale = scale;
        invalidate();
    }
}
