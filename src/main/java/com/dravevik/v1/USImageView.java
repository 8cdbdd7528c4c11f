package com.dravevik.v1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.imaging.ColorMapper;

public class USImageView extends AppCompatImageView {

    public boolean flipped;
    public ColorMapper.ColorStop greenPoint;
    public Paint paint = null;
    public Bitmap bitmap;
    public Matrix matrix;
    public LightingColorFilter colorFilter = null;

    public USImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        flipped = false;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
    public USImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public USImageView(Context context) {
        this(context, null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {

            // A tint is applied only through the paint. With no filter the bitmap is drawn
            // unchanged.
            if (colorFilter != null) {
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(bitmap, matrix, paint);
            } else {
                canvas.drawBitmap(bitmap, matrix, null);
            }
        }
        // The dot is drawn after the bitmap so it sits on top, centred on x and y, with a 13 px
        // radius.
        Paint green = new Paint();
        green.setStyle(Paint.Style.FILL);
        green.setColor(Color.GREEN);
        if (greenPoint != null) {
            //점을 그린다.
            canvas.drawCircle(greenPoint.x, greenPoint.y, 13, green);

        }
    }

    /**
     * This changes the given stop in place, so passing the same object twice shifts it twice.
     * Example, not flipped: x 100 becomes 30, which is then raised to the 40 minimum. When
     * flipped, x is pushed right by 70 and, past width - 26, pulled back to width - 66.
     */
    public void setGreenPoint(ColorMapper.ColorStop point) {
        greenPoint = point;
        if (flipped) {
            greenPoint.x = greenPoint.x + 70;
            greenPoint.y = greenPoint.y + 15;
            if (greenPoint.x > getWidth() - 26) greenPoint.x = getWidth() - 66;
        } else {
            //x축 우에서 좌로 점 이동.
            greenPoint.x = greenPoint.x - 70;
            greenPoint.y = greenPoint.y + 15;
            if (greenPoint.x < 40) greenPoint.x = 40;
        }

    }

    public void setLightingColorFilterType(int type) {
        switch(type) {
            case 1:
                // A multiply of 0xFFFFFF keeps the source colours, and the second value is added
                // as a tint.
                colorFilter = new LightingColorFilter(0xFFFFFF, 0x458B00);
                break;
            default:
                colorFilter = new LightingColorFilter(0xFFFFFF, 0x501000);
                break;
        }
        invalidate();
    }

    public void setMaskColor(int color) {

        // A colour of 0 clears the tint.
        if(color != 0) {
            colorFilter = new LightingColorFilter(0xffffff, color);
        } else {
            colorFilter = null;
        }
        invalidate();
    }
}
