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
public class AlphaTileDrawable extends Drawable {
    /**
     * Defaults: 25 px squares in white and light grey; Builder starts from the same values.
     */
    public int tileSize = 25, tileOddColor = Color.WHITE, tileEvenColor = 0xffCBCBCB;
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Fields are set directly and read once, by the constructor that takes it.
     */
    public static class Builder {
        public int tileSize = 25, tileOddColor = Color.WHITE, tileEvenColor = 0xffCBCBCB;
    }

    /**
     * Builds the tile with the default square size and colors.
     */
    public AlphaTileDrawable () {
        // Builds the shader at once, so the drawable can draw before any other call.
        drawTiles();
    }

    /**
     * The config values are copied before the tile is built; changing these fields later has no
     * effect until drawTiles() runs again.
     */
    public AlphaTileDrawable (Builder config) {
        tileSize = config.tileSize;
        tileOddColor = config.tileOddColor;
        tileEvenColor = config.tileEvenColor;
        drawTiles();
    }

    @Override
    public int getOpacity () {
        return PixelFormat.OPAQUE;
    }

    /**
     * Each run replaces the shader on the field paint with one built from the current fields.
     */
    public final void drawTiles () {
        // The tile is 2 * tileSize square; with the default tileSize of 25 it is 50 by 50 pixels,
        // each quadrant 25 by 25.
        final Bitmap bitmap = Bitmap.createBitmap(tileSize * 2, tileSize * 2, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);

        final Rect rect = new Rect(0, 0, tileSize, tileSize);
        // A separate local paint draws the squares; the field paint only carries the shader.
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // first quadrant.
        paint.setColor(tileOddColor);
        // Leaves the rect at the top-left square, (0,0) to (25,25) with the default size.
        rect.offset(0, 0);
        canvas.drawRect(rect, paint);

        // second quadrant.
        rect.offset(tileSize, tileSize);
        // tileOddColor fills the top-left and bottom-right squares; tileEvenColor fills the other two.
        canvas.drawRect(rect, paint);

        // The color changes after two squares, so the second color goes to the other diagonal.
        paint.setColor(tileEvenColor);

        // third quadrant.
        rect.offset(-tileSize, 0);
        // Moved back left by tileSize: the bottom-left square.
        canvas.drawRect(rect, paint);

        // fourth quadrant.
        rect.offset(tileSize, -tileSize);
        // Moved right and up: the top-right square.
        canvas.drawRect(rect, paint);

        // REPEAT on both axes tiles the pattern, so draw() fills the whole clip with it.
        this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw (Canvas canvas) {
        // drawPaint fills the whole clip, not only getBounds().
        canvas.drawPaint(paint);
    }

    @Override
    public void setAlpha (int i) {
        // Alpha and color filter act on the shader paint, so they apply to every tile at draw
        // time.
        paint.setAlpha(i);
    }

    @Override
    public void setColorFilter (ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
