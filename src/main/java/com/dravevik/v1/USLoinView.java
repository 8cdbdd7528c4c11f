/*
 * Draws a measurement overlay for a LoinMeasure: dashed lines at the layer positions, an optional
 * outline path, and labels for back fat, loin depth and area. setLoinInfo stores the measure and
 * redraws. onDraw reads loinInfo without a null check, so it must be set before the view is first
 * drawn. When notReset is true, short centred lines are drawn. Otherwise a vertical centre guide
 * is drawn and measureType chooses between full-width lines and the outline. Layer values are used
 * directly as y pixel positions, and lengths are pixel differences multiplied by cal.
 */
package com.dravevik.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import app.measure.loin.LoinMeasure;

import com.dravevik.eciv1.R;

import java.text.DecimalFormat;

public class USLoinView extends View {
    public LoinMeasure loinInfo;

    public USLoinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public USLoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USLoinView(Context context) {
        super(context);
    }

    /**
     * Always returns a non-null string built by concatenation, so the null checks on it in onDraw
     * always pass.
     */
    private String getBackFact() {
        double loinBackFact = loinInfo.layerTwo - loinInfo.layerOne;
        // Example: layerOne 100 and layerTwo 150 at cal 0.1 give 50 px × 0.1 = 5.0 mm, printed
        // with one decimal.
        float backFat = (float) (loinBackFact * loinInfo.cal);
        return getResources().getString(R.string.BackFact)   + "：" + new DecimalFormat("##0.0").format(backFat) + "mm";
    }

    private String getLoinDepth() {
        // Depth is reported only once layerThree is positive; the null result tells onDraw to skip
        // the depth line.
        if(loinInfo.layerThree > 0.0) {
            float depth = (float) ((double) loinInfo.cal * (loinInfo.layerThree - loinInfo.layerTwo));
            return getResources().getString(R.string.LoinDepth) + "：" + new DecimalFormat("##0.0").format(depth) + "mm";
        } else {
            return null;
        }

    }

    /**
     * Area is estimated by sampling every 10th pixel. Each hit counts as a 10 x 10 px cell worth
     * 100 * cal² / 100 = cal² cm². Example: 500 hits at cal 0.1 give 5.0 cm².
     */
    private String getLoinArea() {
        //면적 0.1cm * 0.1cm * 한 셀의 픽셀 개수.
        if(loinInfo.customPath.toPath() == null)
            return "";
        double pixelToLen = loinInfo.cal;
        //기형컨쌓인 면적재기
        RectF bounds = new RectF();
        Path path = loinInfo.customPath.toPath();

        path.computeBounds(bounds, true);
        Region region = new Region();
        // The clip region is the path's bounding box with each edge truncated to int, so the
        // region keeps the path's shape within those whole-pixel bounds.
        region.setPath(path, new Region((int)bounds.left, (int)bounds.top,(int)bounds.right,(int)bounds.bottom));
        int covered = 0;
        // Samples start at (0, 0) and step 10 px over the whole view, not just the bounds, so a
        // shape thinner than 10 px can score zero hits and yield an empty label.
        for (int x = 0; x < getWidth() / 10; x++) {
            for (int y = 0;y < getHeight() / 10 ; y++) {

                if (region.contains(x * 10, y * 10)) {
                    covered++;
                }
            }
        }
        if(covered != 0) {
            double cellArea = 10  * 10 * pixelToLen * pixelToLen;
            cellArea = cellArea / 100;
            float area = (float) (covered * cellArea);
            return getResources().getString(R.string.LoinArea)   + "：" + new DecimalFormat("##0.0").format(area) + "cm\u00B2";
        } else {
            return "";
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Both paints are rebuilt on every draw, and linePaint's colour is changed per branch
        // before use.
        Paint linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLUE);
        linePaint.setStrokeWidth(1);
        // Dashes of 10 px on and 10 px off, starting 1 px into the pattern.
        linePaint.setPathEffect(new DashPathEffect(new float[]{10.0f, 10.0f, 10.0f, 10.0f}, 1));
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStrokeWidth(2);
        textPaint.setTextSize(40);
        // In this state lines are drawn 200 px wide around the horizontal centre and the labels
        // are white. The other state uses full-width lines and yellow labels.
        if (loinInfo.notReset) {
            textPaint.setColor(Color.WHITE);
            // A positive layerThree means three layers and a depth label. Failing that, a positive
            // layerTwo means two layers and only the back-fat label.
            if (loinInfo.layerThree > 0.0f) {
                linePaint.setColor(Color.BLUE);

                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    // Example: in a 1000 px wide view the line runs from x 400 to x 600 at y =
                    // layerOne.
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerOne);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerOne);
                    canvas.drawPath(path, linePaint);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerTwo);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerTwo);
                    canvas.drawPath(path, linePaint);
                }

                if(loinInfo.layerThree > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerThree);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerThree);
                    canvas.drawPath(path, linePaint);
                }
                if (getBackFact() != null) {
                    // Labels stack at 40 px from the left: back fat at mid-height, depth 50 px
                    // lower and area 100 px lower.
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
                }
                if (getLoinDepth() != null) {
                    canvas.drawText(getLoinDepth(), 40, getHeight() / 2 + 50, textPaint);
                }
            } else if (loinInfo.layerTwo > 0.0f) {
                linePaint.setColor(Color.BLUE);
                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerOne);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerOne);
                    canvas.drawPath(path, linePaint);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerTwo);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerTwo);
                    canvas.drawPath(path, linePaint);
                }
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
                }

            }
            // The outline is checked independently of the layers, so it can be drawn together with
            // either set of lines or on its own.
            if (loinInfo.customPath.toPath() != null) {
                linePaint.setColor(Color.WHITE);
                canvas.drawPath(loinInfo.customPath.toPath(), linePaint);
                canvas.drawText(getLoinArea(), 40, getHeight() / 2 + 100, textPaint);
            }
        } else {
            textPaint.setColor(Color.YELLOW);
            // A dashed vertical guide spans the full height at the horizontal centre for every
            // type except 5, where the paint is switched to white for the outline instead.
            if (loinInfo.measureType != 5) {
                linePaint.setColor(Color.BLUE);
                Path path = new Path();
                path.moveTo(getWidth() / 2, 0);
                path.lineTo(getWidth() / 2, getHeight());
                canvas.drawPath(path, linePaint);
            } else {
                linePaint.setColor(Color.WHITE);
            }

            // Type 4 draws three full-width layer lines with back fat and depth, and type 3 draws
            // two with back fat. Every other type draws the outline and its area.
            if (loinInfo.measureType == 4) {

                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerOne);
                    path.lineTo(getWidth(), loinInfo.layerOne);
                    canvas.drawPath(path, linePaint);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerTwo);
                    path.lineTo(getWidth(), loinInfo.layerTwo);
                    canvas.drawPath(path, linePaint);
                }

                if(loinInfo.layerThree > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerThree);
                    path.lineTo(getWidth(), loinInfo.layerThree);
                    canvas.drawPath(path, linePaint);
                }
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
                }
                if (getLoinDepth() != null) {
                    canvas.drawText(getLoinDepth(), 40, getHeight() / 2 + 50, textPaint);
                }
            } else if(loinInfo.measureType == 3) {
                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerOne);
                    path.lineTo(getWidth(), loinInfo.layerOne);
                    canvas.drawPath(path, linePaint);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerTwo);
                    path.lineTo(getWidth(), loinInfo.layerTwo);
                    canvas.drawPath(path, linePaint);
                }

                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, textPaint);
                }

            } else {

                if (loinInfo.customPath.toPath() != null) {
                    canvas.drawPath(loinInfo.customPath.toPath(), linePaint);
                }
                // Drawn even when there is no path, because getLoinArea then returns an empty
                // string and nothing visible is drawn.
                canvas.drawText(getLoinArea(), 40, getHeight() / 2 + 100, textPaint);
            }
        }
    }

    public void setLoinInfo(LoinMeasure measure) {
        loinInfo = measure;
        invalidate();
    }

}
