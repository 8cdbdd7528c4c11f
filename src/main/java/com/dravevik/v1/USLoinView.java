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

    private String getBackFact() {
        // Back fat is the pixel gap between layers one and two times cal. Example: 200 - 120 = 80
        // px at cal 0.1 gives "8.0mm".
        double loinBackFact = loinInfo.layerTwo - loinInfo.layerOne;
        float a = (float) (loinBackFact * loinInfo.cal);
        return getResources().getString(R.string.BackFact)   + "：" + new DecimalFormat("##0.0").format(a) + "mm";
    }

    private String getLoinDepth() {
        // Returns null until layer three is set, and callers then skip the line.
        if(loinInfo.layerThree > 0.0) {
            float a = (float) ((double) loinInfo.cal * (loinInfo.layerThree - loinInfo.layerTwo));
            return getResources().getString(R.string.LoinDepth) + "：" + new DecimalFormat("##0.0").format(a) + "mm";
        } else {
            return null;
        }

    }

    /**
     * Area is estimated by sampling every 10th pixel. Each hit counts as a 10 x 10 px cell worth
     * 100 * cal² / 100 = cal² cm². Example: 500 hits at cal 0.1 give 5.0 cm². Outside the loop,
     * row walks x and col walks y.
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
        Region r = new Region();
        // The region is clipped to the path's own bounds, so only points inside the outline count.
        r.setPath(path, new Region((int)bounds.left, (int)bounds.top,(int)bounds.right,(int)bounds.bottom));
        int covered = 0;
        for (int row = 0; row < getWidth() / 10; row++) {
            for (int col = 0;col < getHeight() / 10 ; col++) {

                if (r.contains(row * 10, col * 10)) {
                    covered++;
                }
            }
        }
        if(covered != 0) {
            double per = 10  * 10 * pixelToLen * pixelToLen;
            per = per / 100;
            float a = (float) (covered * per);
            return getResources().getString(R.string.LoinArea)   + "：" + new DecimalFormat("##0.0").format(a) + "cm\u00B2";
        } else {
            return "";
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLUE);
        p.setStrokeWidth(1);
        DashPathEffect effect = new DashPathEffect(new float[]{10.0f, 10.0f, 10.0f, 10.0f}, 1);
        p.setPathEffect(effect);
        Paint pText = new Paint();
        pText.setColor(Color.WHITE);
        pText.setStrokeWidth(2);
        pText.setTextSize(40);
        // A finished measurement draws short 200 px lines centred on the view. Otherwise
        // full-width guides are drawn in yellow text mode.
        if (loinInfo.notReset) {
            pText.setColor(Color.WHITE);
            if (loinInfo.layerThree > 0.0f) {
                p.setColor(Color.BLUE);

                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerOne);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerOne);
                    canvas.drawPath(path, p);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerTwo);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerTwo);
                    canvas.drawPath(path, p);
                }

                if(loinInfo.layerThree > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerThree);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerThree);
                    canvas.drawPath(path, p);
                }
                // getBackFact never returns null, so this text is always drawn.
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, pText);
                }
                if (getLoinDepth() != null) {
                    canvas.drawText(getLoinDepth(), 40, getHeight() / 2 + 50, pText);
                }
            } else if (loinInfo.layerTwo > 0.0f) {
                p.setColor(Color.BLUE);
                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerOne);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerOne);
                    canvas.drawPath(path, p);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(getWidth() / 2 - 100, loinInfo.layerTwo);
                    path.lineTo(getWidth() / 2 + 100, loinInfo.layerTwo);
                    canvas.drawPath(path, p);
                }
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, pText);
                }

            }
            if (loinInfo.customPath.toPath() != null) {
                p.setColor(Color.WHITE);
                canvas.drawPath(loinInfo.customPath.toPath(), p);
                canvas.drawText(getLoinArea(), 40, getHeight() / 2 + 100, pText);
            }
        } else {
            pText.setColor(Color.YELLOW);
            // Type 5 hides the centre guide and draws the outline in white.
            if (loinInfo.measureType != 5) {
                p.setColor(Color.BLUE);
                Path path = new Path();
                path.moveTo(getWidth() / 2, 0);
                path.lineTo(getWidth() / 2, getHeight());
                canvas.drawPath(path, p);
            } else {
                p.setColor(Color.WHITE);
            }

            // Type 4 shows three layers with back fat and depth, and type 3 shows two layers with
            // back fat only. Any other type shows the outline area.
            if (loinInfo.measureType == 4) {

                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerOne);
                    path.lineTo(getWidth(), loinInfo.layerOne);
                    canvas.drawPath(path, p);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerTwo);
                    path.lineTo(getWidth(), loinInfo.layerTwo);
                    canvas.drawPath(path, p);
                }

                if(loinInfo.layerThree > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerThree);
                    path.lineTo(getWidth(), loinInfo.layerThree);
                    canvas.drawPath(path, p);
                }
                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, pText);
                }
                if (getLoinDepth() != null) {
                    canvas.drawText(getLoinDepth(), 40, getHeight() / 2 + 50, pText);
                }
            } else if(loinInfo.measureType == 3) {
                if(loinInfo.layerOne > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerOne);
                    path.lineTo(getWidth(), loinInfo.layerOne);
                    canvas.drawPath(path, p);
                }
                if(loinInfo.layerTwo > 0.0f) {
                    Path path = new Path();
                    path.moveTo(0, loinInfo.layerTwo);
                    path.lineTo(getWidth(), loinInfo.layerTwo);
                    canvas.drawPath(path, p);
                }

                if (getBackFact() != null) {
                    canvas.drawText(getBackFact(), 40, getHeight() / 2, pText);
                }

            } else {

                if (loinInfo.customPath.toPath() != null) {
                    canvas.drawPath(loinInfo.customPath.toPath(), p);
                }
                String loinArea = getLoinArea();
                canvas.drawText(loinArea, 40, getHeight() / 2 + 100, pText);
            }
        }
    }

    /**
     * This must be called before the first draw, since onDraw reads loinInfo without a check.
     */
    public void setLoinInfo(LoinMeasure path) {
        loinInfo = path;
        invalidate();
    }

}
