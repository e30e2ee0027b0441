/*
 * Keeps the chosen colour as an HSV triple that drives both drawing and touch handling.
 * onSizeChanged splits the view into a saturation-value square and a 30dp hue bar, with a 10dp gap
 * between them. onDraw paints both from shaders and marks the current hsv position in each. A
 * touch that starts in one area keeps adjusting that area until it lifts. Each change rebuilds
 * color from hsv and keeps the old alpha.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour by touch: saturation (across) and value (down) in the square on the left, hue
 * in the bar on the right. The alpha of the colour set with setColor is kept.
 */
public class ColorPickerView extends View {
    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF svRect = new RectF();
    private final RectF hueRect = new RectF();
    /**
     * Hue in degrees, then saturation and value from 0 to 1; white until setColor is called.
     */
    private final float[] hsv = { 0f, 0f, 1f };
    private int color = 0xffffffff;
    /** What the current touch drags: 0 nothing, 1 the square, 2 the hue bar. */
    private int tracking = 0;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        marker.setStyle(Paint.Style.STROKE);
        marker.setStrokeWidth(2 * density);
        marker.setColor(0xff808080);
    }

    public void setColor(int color) {
        this.color = color;
        // Only hsv is derived from the colour; its alpha stays in color and is reused by every
        // later touch.
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getColor() {
        return color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 260 by 200 dp unless the parent's spec fixes or caps the size.
        setMeasuredDimension(resolveSize((int) (260 * density), widthMeasureSpec),
                resolveSize((int) (200 * density), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        float bar = 30 * density;
        // E.g. w=300 px at density 1: svRect runs from 0 to 260 and hueRect from 270 to 300.
        svRect.set(0, 0, w - bar - 10 * density, h);
        hueRect.set(w - bar, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int hue = Color.HSVToColor(new float[] { hsv[0], 1f, 1f });
        Shader value = new LinearGradient(0, svRect.top, 0, svRect.bottom, 0xffffffff, 0xff000000, Shader.TileMode.CLAMP);
        Shader saturation = new LinearGradient(svRect.left, 0, svRect.right, 0, 0xffffffff, hue, Shader.TileMode.CLAMP);
        // A white-to-black value gradient multiplied by a white-to-hue saturation gradient:
        // top-left is white, top-right the pure hue, and the whole bottom edge black.
        paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
        canvas.drawRect(svRect, paint);

        int[] hues = new int[7];
        // Stops at 0, 60 and so on up to 360 degrees; the last is red again, so the bar ends on
        // the colour it starts with.
        for (int i = 0; i < hues.length; i++) hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
        paint.setShader(new LinearGradient(0, hueRect.top, 0, hueRect.bottom, hues, null, Shader.TileMode.CLAMP));
        canvas.drawRect(hueRect, paint);
        paint.setShader(null);

        // Saturation runs across and value runs down inverted, the same mapping onTouchEvent uses
        // to read touches back.
        canvas.drawCircle(svRect.left + hsv[1] * svRect.width(), svRect.top + (1 - hsv[2]) * svRect.height(), 6 * density, marker);
        float y = hueRect.top + hsv[0] / 360f * hueRect.height();
        canvas.drawRect(hueRect.left, y - 2 * density, hueRect.right, y + 2 * density, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            tracking = svRect.contains(x, y) ? 1 : hueRect.contains(x, y) ? 2 : 0;
        if (tracking == 1) {
            hsv[1] = clamp((x - svRect.left) / svRect.width());
            hsv[2] = 1 - clamp((y - svRect.top) / svRect.height());
        } else if (tracking == 2) {
            // E.g. a touch halfway down the bar gives 0.5 × 359.9 = 179.95 degrees; the bottom
            // edge reaches 359.9, not 360.
            hsv[0] = clamp((y - hueRect.top) / hueRect.height()) * 359.9f;
        }
        if (tracking != 0) {
            // The stored alpha is passed back in, so transparency set through setColor survives
            // every drag.
            color = Color.HSVToColor(Color.alpha(color), hsv);
            invalidate();
        }
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            tracking = 0;
        // Returning true claims the whole gesture, so later move and up events are delivered here.
        return true;
    }

    private static float clamp(float f) {
        return Math.max(0f, Math.min(1f, f));
    }
}
