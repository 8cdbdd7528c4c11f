/*
 * Draws one line of text, rotated by rotateAngle degrees about the view's centre, starting at
 * coordinateX with the baseline 10 px below mid-height. setText redraws at once, while the angle,
 * x, size and colour setters only take effect on the next redraw. setCoordinateY ignores its
 * value.
 */
package com.dravevik.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class VerticalTextView extends View {
    public String text = "";
    public Paint textPaint = new Paint();

    public int rotateAngle = 0;
    public float coordinateX = 0F;

    public void setRotateAngle(int rotate) {
        this.rotateAngle = rotate;
    }
    public void setCoordinateX(float x) {
        this.coordinateX = x;
    }

    // Y 좌표는 사용하지 않음
    public void setCoordinateY(float y) {
    }

    public void setTextSize(float size) {
        textPaint.setTextSize(size);
    }

    public void setTextColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        textPaint.setColor(Color.parseColor(color));
    }

    public void setText(String text) {
        this.text = text;
        Log.d("VerticalTextView:::::D", "setText: ---" + text);
        invalidate();
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalTextView(Context context) {
        super(context);
        // Only this constructor sets the fill style and 2 px stroke; the XML constructors keep the
        // default Paint from the field.
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setStrokeWidth(2);
    }

    @Override
    public void onDraw(Canvas canvas) {
        //회전 좌표기준 및 각도
        canvas.rotate(rotateAngle, getWidth() / 2, getHeight() / 2);
        // Null or empty text draws nothing, but the canvas has already been rotated.
        if(text != null) {
            if(!text.isEmpty()) {
                Log.d("VerticalTextView:::::D", "onDraw: ---" + text);
                //글자쓰기 X,Y 좌표
                canvas.drawText(text, coordinateX, getHeight() / 2 + 10, textPaint);
            }
        }
        // The base view draws after the text, on the same rotated canvas.
        super.onDraw(canvas);
    }
}
