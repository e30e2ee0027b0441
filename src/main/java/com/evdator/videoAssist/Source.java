package com.evdator.videoAssist;

import android.graphics.Rect;

/**
 * A CG field that shows a video input: its fill mode (5 camera, 6 MP1, 7 MP2) and the rect, in
 * surface pixels, that GLVideoRenderer draws that input into.
 */
public class Source {
    public int fill;
    public Rect rect;

    public void setFill(int fill) {
        this.fill = fill;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }
}
