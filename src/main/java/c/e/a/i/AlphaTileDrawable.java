package c.e.a.i;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Checkerboard drawable: a tile two squares wide, in two colors, repeated over the whole canvas.
 */
public class b_2 extends Drawable {
    public int b = 25, c = Color.WHITE, d = 0xffCBCBCB;
    public Paint a = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static class a_2 {
        public int a = 25, b = Color.WHITE, c = 0xffCBCBCB;
    }

    /**
     * Builds the tile with the default square size and colors.
     */
    public b_2 () {
        a();
    }

    /**
     * The config values are copied before the tile is built; changing these fields later has no
     * effect until a() runs again.
     */
    public b_2 (a_2 config) {
        b = config.a;
        c = config.b;
        d = config.c;
        a();
    }

    @Override
    public int getOpacity () {
        return PixelFormat.OPAQUE;
    }

    public final void a () {
        // The tile is 2b square; with the default b of 25 it is 50 by 50 pixels, each quadrant 25
        // by 25.
        final Bitmap bitmap = Bitmap.createBitmap(b * 2, b * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final Rect rect = new Rect(0, 0, b, b);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // first quadrant.
        paint.setColor(c);
        rect.offset(0, 0);
        canvas.drawRect(rect, paint);

        // second quadrant.
        rect.offset(b, b);
        // Color c fills the top-left and bottom-right squares; d fills the other two.
        canvas.drawRect(rect, paint);

        paint.setColor(d);

        // third quadrant.
        rect.offset(-b, 0);
        canvas.drawRect(rect, paint);

        // fourth quadrant.
        rect.offset(b, -b);
        canvas.drawRect(rect, paint);

        // REPEAT on both axes tiles the pattern, so draw() fills the whole clip with it.
        a.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw (Canvas canvas) {
        canvas.drawPaint(a);
    }

    @Override
    public void setAlpha (int i) {
        a.setAlpha(i);
    }

    @Override
    public void setColorFilter (ColorFilter colorFilter) {
        a.setColorFilter(colorFilter);
    }
}
