/*
 * Paints a white and light grey grid of square cells over the bounds. Each row starts one cell
 * further along than the row above, so the cells form a checkerboard.
 */
package com.evdator.videoAssist;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A grey and white checkerboard of square-sized cells over its bounds, shown behind translucent
 * colours.
 */
public class AlphaPatternDrawable extends Drawable {
    private final int square;
    private final Paint white = new Paint();
    private final Paint grey = new Paint();

    public AlphaPatternDrawable(int square) {
        this.square = square;
        white.setColor(0xffffffff);
        grey.setColor(0xffcbcbcb);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        canvas.save();
        // When the bounds are not a multiple of square, cells at the right and bottom edges run
        // past them; the clip trims them, and restore removes the clip again.
        canvas.clipRect(b);
        // col starts at row, so each row begins on the other colour: the first cell of row 1 has
        // col 1 and is grey. square must be above zero, or the loops never advance.
        for (int y = b.top, row = 0; y < b.bottom; y += square, row++)
            for (int x = b.left, col = row; x < b.right; x += square, col++)
                canvas.drawRect(x, y, x + square, y + square, (col & 1) == 0 ? white : grey);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        white.setAlpha(alpha);
        grey.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        white.setColorFilter(colorFilter);
        grey.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
