/*
 * Draws one solid rectangle over its bounds in the colour given at construction. setAlpha and
 * setColorFilter change that paint for later draws.
 */
package com.evdator.videoAssist;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with one ARGB colour.
 */
public class BoundsDrawable extends Drawable {
    private final Paint paint = new Paint();

    public BoundsDrawable(int argb) {
        paint.setColor(argb);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the colour, or an alpha set later, can let what lies
        // beneath show through.
        return PixelFormat.TRANSLUCENT;
    }
}
