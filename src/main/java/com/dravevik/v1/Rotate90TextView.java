/*
 * Rotates the text 90 degrees clockwise about the view's centre before normal drawing; measurement
 * is unchanged, so text past the unrotated bounds is clipped.
 */
package com.dravevik.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class Rotate90TextView extends AppCompatTextView {
    public Rotate90TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.rotate(90, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        super.onDraw(canvas);
    }
}
