/*
 * Models one rectangular field of a layout editor and renders it onto an Android Canvas. A mutable
 * Data record holds its geometry, colours, margins, borders, text and style codes, and Content
 * wraps exactly one Data that every getter and setter reads and writes directly. The move methods
 * accept a change only when the resulting rect stays inside caller-supplied bounds, with edge
 * moves also requiring more than 20 px across. drawHandles positions four handle rects that the
 * isLeft/isTop/isRight/isBottom hit tests then read. draw picks a path by fill mode: tiled
 * placeholder icons, an optional PNG named after the text, or a wrapped text block with a rect,
 * box or no background.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;

public class Content {

    /**
     * Plain mutable record with public fields. The int fields hold the codes defined as constants
     * on Content (alignment, fill, text style, typeface, camera and audio), and nothing here
     * checks that a value is one of them.
     */
    public static class Data {
        public Rect rect;
        public int fgColor;
        public int bgColor;
        public int horizontalAlignMode;
        public int verticalAlignMode;
        public int fillMode;
        public int textHeight;
        public int leftMargin;
        public int rightMargin;
        public int topMargin;
        public int bottomMargin;
        public int leftBorder;
        public int rightBorder;
        public int topBorder;
        public int bottomBorder;
        public int textStyle;
        public int typeface;
        public boolean hideIfBlank;
        public boolean lock;
        public boolean selected;
        public String text;
        public String name;
        public int cameraOptions;
        public int audioOptions;
        public int audioLevel;
        public boolean loop;

        /**
         * Defaults give a 300 x 50 field at (100,100) with opaque white text on opaque red. It is
         * left- and top-aligned (codes 2 and 1), uses FILL_RECT and TEXT_BOLD in TYPE_DEFAULT at
         * 32 px, has 8 px side and 4 px top/bottom margins and no borders, and selects
         * CAMERA_FRONT and AUDIO_NONE.
         */
        public Data() {
            rect = new Rect();
            rect.left = 100;
            rect.top = 100;
            rect.right = 400;
            rect.bottom = 150;
            fgColor = 0xffffffff;
            bgColor = 0xffff0000;
            horizontalAlignMode = 2;
            verticalAlignMode = 1;
            fillMode = 1;
            textHeight = 32;
            leftMargin = 8;
            rightMargin = 8;
            topMargin = 4;
            bottomMargin = 4;
            leftBorder = 0;
            rightBorder = 0;
            topBorder = 0;
            bottomBorder = 0;
            textStyle = 0;
            typeface = 0;
            hideIfBlank = false;
            lock = false;
            selected = false;
            text ="This is a field ...";
            name = "n/a";
            cameraOptions = 1;
            audioOptions = 3;
            audioLevel = 0;
            loop = false;
        }

        /**
         * Numbers from one: id 0 gives text "This is field 1" and name "f1". Every other field
         * keeps the no-argument defaults.
         */
        public Data(int id) {
            this();
            text = "This is field " + (id + 1);
            name = "f" + (id + 1);
        }

        /**
         * Copies every field, including lock and selected. The rect gets its own Rect, so moving
         * the copy leaves the source in place; strings are shared, which Java string immutability
         * makes harmless.
         */
        public Data(Data data) {
            rect = new Rect(data.rect);
            fgColor = data.fgColor;
            bgColor = data.bgColor;
            horizontalAlignMode = data.horizontalAlignMode;
            verticalAlignMode = data.verticalAlignMode;
            fillMode = data.fillMode;
            text = data.text;
            name = data.name;
            textHeight = data.textHeight;
            leftMargin = data.leftMargin;
            rightMargin = data.rightMargin;
            topMargin = data.topMargin;
            bottomMargin = data.bottomMargin;
            textStyle = data.textStyle;
            typeface = data.typeface;
            leftBorder = data.leftBorder;
            rightBorder = data.rightBorder;
            topBorder = data.topBorder;
            bottomBorder = data.bottomBorder;
            hideIfBlank = data.hideIfBlank;
            lock = data.lock;
            selected = data.selected;
            cameraOptions = data.cameraOptions;
            audioOptions = data.audioOptions;
            audioLevel = data.audioLevel;
            loop = data.loop;
        }
    }

    /**
     * Codes for Data.typeface, turned into a Typeface in draw; any other value falls back to
     * Typeface.DEFAULT.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_DEFAULT_BOLD = 1;
    public static final int TYPE_MONOSPACE = 2;
    public static final int TYPE_SANS_SERIF = 3;
    public static final int TYPE_SERIF = 4;

    /**
     * Codes for Data.horizontalAlignMode, mapped in draw to Layout.Alignment CENTER, OPPOSITE and
     * NORMAL respectively. An unlisted value lays text out as NORMAL and draws no FILL_TEXT box.
     */
    public static final int HORIZONTAL_ALIGN_CENTER = 0;
    public static final int HORIZONTAL_ALIGN_RIGHT = 1;
    public static final int HORIZONTAL_ALIGN_LEFT = 2;

    /**
     * Codes for Data.verticalAlignMode; they place both the text block and the FILL_TEXT box.
     */
    public static final int VERTICAL_ALIGN_CENTER = 0;
    public static final int VERTICAL_ALIGN_TOP = 1;
    public static final int VERTICAL_ALIGN_BOTTOM = 2;

    /**
     * Codes for Data.fillMode. FILL_RECT and FILL_TEXT pick the background behind text, and
     * FILL_NONE draws text alone. FILL_PNG, FILL_CAM, FILL_MP1 and FILL_MP2 draw tiled
     * placeholders instead of text.
     */
    public static final int FILL_RECT = 1;
    public static final int FILL_TEXT = 2;
    public static final int FILL_NONE = 3;
    public static final int FILL_PNG = 4;
    public static final int FILL_CAM = 5;
    public static final int FILL_MP1 = 6;
    public static final int FILL_MP2 = 7;

    /**
     * Codes for Data.textStyle, combined with the chosen typeface in draw; an unlisted value
     * renders bold like TEXT_BOLD.
     */
    public static final int TEXT_BOLD = 0;
    public static final int TEXT_BOLD_ITALIC = 1;
    public static final int TEXT_ITALIC = 2;
    public static final int TEXT_NORMAL = 3;

    /**
     * Codes for Data.cameraOptions and Data.audioOptions. This class only stores and copies them
     * and never reads them while drawing.
     */
    public static final int CAMERA_FRONT = 1;
    public static final int CAMERA_BACK = 2;

    public static final int AUDIO_TAKE = 1;
    public static final int AUDIO_MIX = 2;
    public static final int AUDIO_NONE= 3;

    public static final int margin = 10;

    /**
     * Side in px of each square hit-test handle. drawHandles centres one on the midpoint of each
     * edge of the rect.
     */
    public static final int HANDLE_SIZE = 32;

    /**
     * Final, so a Content keeps the same Data for its whole life. copyFrom and the setters change
     * its fields in place, and content() hands out this live object rather than a copy.
     */
    private final Data data;

    public Content() {
        data = new Data();
    }

    public Content(int id) {
        data = new Data(id);
    }

    public Data content() { return data; }

    /**
     * Copies field values into this Data, writing into the existing Rect so anyone holding
     * getRect() sees the new bounds. lock and selected are not copied, so each Content keeps its
     * own editing state; the Data copy constructor, by contrast, copies both.
     */
    public void copyFrom(Content other) {
        data.rect.left = other.data.rect.left;
        data.rect.top = other.data.rect.top;
        data.rect.right = other.data.rect.right;
        data.rect.bottom = other.data.rect.bottom;
        data.bgColor = other.data.bgColor;
        data.fgColor = other.data.fgColor;
        data.horizontalAlignMode = other.data.horizontalAlignMode;
        data.verticalAlignMode = other.data.verticalAlignMode;
        data.fillMode = other.data.fillMode;
        data.textStyle = other.data.textStyle;
        data.textHeight = other.data.textHeight;
        data.typeface = other.data.typeface;
        data.leftMargin = other.data.leftMargin;
        data.rightMargin = other.data.rightMargin;
        data.topMargin = other.data.topMargin;
        data.bottomMargin = other.data.bottomMargin;
        data.leftBorder = other.data.leftBorder;
        data.rightBorder = other.data.rightBorder;
        data.topBorder = other.data.topBorder;
        data.bottomBorder = other.data.bottomBorder;
        data.hideIfBlank = other.data.hideIfBlank;
        data.text = other.data.text;
        data.name = other.data.name;
        data.cameraOptions = other.data.cameraOptions;
        data.audioOptions = other.data.audioOptions;
        data.audioLevel = other.data.audioLevel;
        data.loop = other.data.loop;
    }

    /**
     * Returns the live Rect; editing or offsetting it moves the field directly, which is how
     * moveRight, moveTop, moveBottom and move apply their changes.
     */
    public Rect getRect() {
        return data.rect;
    }

    /**
     * Stores the given Rect object itself, so later changes the caller makes to it move this field
     * too.
     */
    public void setRect(Rect value) {
        data.rect = value;
    }

    public int getFgColor() {
        return data.fgColor;
    }

    public void setFgColor(int value) {
        data.fgColor = value;
    }

    public int getBgColor() {
        return data.bgColor;
    }

    public void setBgColor(int value) {
        data.bgColor = value;
    }

    public int getTypeface() {
        return data.typeface;
    }

    public void setTypeface(int value) {
        data.typeface = value;
    }

    public int getHorizontalAlignMode() {
        return data.horizontalAlignMode;
    }

    public void setHorizontalAlignMode(int value) {
        data.horizontalAlignMode = value;
    }

    public int getVerticalAlignMode() {
        return data.verticalAlignMode;
    }

    public void setVerticalAlignMode(int value) {
        data.verticalAlignMode = value;
    }

    public int getFillMode() {
        return data.fillMode;
    }

    public void setFillMode(int value) {
        data.fillMode = value;
    }

    public boolean getLock() { return data.lock; }

    public void setLock(boolean value) {
        data.lock = value;
    }

    public boolean getSelected() {
        return data.selected;
    }

    public void setSelected(boolean value) {
        data.selected = value;
    }

    public String getText() { return data.text; }
    public void setText(String value) { data.text = value; }

    public String getName() { return data.name; }

    public void setName(String value) { data.name = value; }

    public int getCameraOptions() {
        return data.cameraOptions;
    }

    public void setCameraOptions(int value) {
        data.cameraOptions = value;
    }

    public int getAudioOptions() {
        return data.audioOptions;
    }

    public void setAudioOptions(int value) {
        data.audioOptions = value;
    }

    public int getAudioLevel() { return data.audioLevel; }
    public void setAudioLevel(int value) { data.audioLevel = value; }

    public boolean getLoop() { return data.loop; }
    public void setLoop(boolean value) { data.loop = value; }

    public int getTextHeight() {
        return data.textHeight;
    }

    public void setTextHeight(int value) {
        data.textHeight = value;
    }

    public int getLeftMargin() { return data.leftMargin; }
    public void setLeftMargin(int value) {  data.leftMargin = value; }

    public int getRightMargin() { return data.rightMargin; }
    public void setRightMargin(int value) {  data.rightMargin = value; }

    public int getTopMargin() { return data.topMargin; }
    public void setTopMargin(int value) {  data.topMargin = value; }

    public int getBottomMargin() { return data.bottomMargin; }
    public void setBottomMargin(int value) {  data.bottomMargin = value; }

    public int getLeftBorder() { return data.leftBorder; }
    public void setLeftBorder(int value) {  data.leftBorder = value; }

    public int getRightBorder() { return data.rightBorder; }
    public void setRightBorder(int value) {  data.rightBorder = value; }

    public int getTopBorder() { return data.topBorder; }
    public void setTopBorder(int value) {  data.topBorder = value; }

    public int getBottomBorder() { return data.bottomBorder; }
    public void setBottomBorder(int value) {  data.bottomBorder = value; }

    public int getTextStyle() { return data.textStyle; }
    public void setTextStyle(int value) {  data.textStyle = value; }

    public boolean getHideIfBlank() { return data.hideIfBlank; }
    public void setHideIfBlank(boolean value) { data.hideIfBlank = value; }

    /**
     * Resizes by shifting only the left edge by x, where a negative x grows the field leftwards.
     * The new rect replaces the old one only if left stays below right, the rect still fits in
     * bounds and it is wider than 20 px; otherwise nothing changes. Returns true either way.
     * Example: rect 100..400 with x = -50 gives 50..400, accepted when bounds.left <= 50.
     */
    public boolean moveLeft(Rect bounds, int x) {
        Rect newRect = new Rect(getRect());
        newRect.left += x;
        if (newRect.left < newRect.right) {
            if (bounds.contains(newRect) && newRect.width() > 20) {
                setRect(newRect);
            }
        }
        return true;
    }

    /**
     * Shifts the right edge by x in place on the live rect. The width > 20 test also keeps right
     * at least 21 px past left, so no separate ordering check is needed. Returns true even when
     * the change is rejected.
     */
    public boolean moveRight(Rect bounds, int x) {
        Rect newRect = new Rect(getRect());
        newRect.right += x;
        if (bounds.contains(newRect) && newRect.width() > 20) {
            getRect().right = getRect().right + x;
        }
        return true;
    }

    /**
     * Same rule vertically: the top edge moves by y only if the result fits bounds and stays more
     * than 20 px tall. For a rect spanning 100..150, y = 30 leaves height 20 and is rejected,
     * while y = 29 is accepted if inside bounds.
     */
    public boolean moveTop(Rect bounds, int y) {
        Rect newRect = new Rect(getRect());
        newRect.top += y;
        if (bounds.contains(newRect) && newRect.height() > 20) {
            getRect().top = getRect().top + y;
        }
        return true;
    }

    /**
     * Moves the bottom edge by y under the same fit and 20 px height rule; a negative y shrinks
     * the field upwards.
     */
    public boolean moveBottom(Rect bounds, int y) {
        Rect newRect = new Rect(getRect());
        newRect.bottom += y;
        if (bounds.contains(newRect) && newRect.height() > 20) {
            getRect().bottom = getRect().bottom + y;
        }
        return true;
    }

    /**
     * The rect moves only while isDragged is true and the whole shifted rect fits inside bounds.
     * There is no partial move up to the edge. Returns whether it fits, so a dry run can test it.
     */
    public boolean move(Rect bounds, int x, int y, boolean isDragged) {
        // The shift is tested on a copy, so the live rect is touched only after the check passes.
        // Only the position changes, never the size.
        Rect newRect = new Rect(getRect());
        newRect.offset(x, y);
        if (bounds.contains(newRect) && isDragged) {
            getRect().offset(x, y);
        }
        return bounds.contains(newRect);
    }

    // drawing and other visualizers.

    private final Rect leftHandle = new Rect(0, 0, HANDLE_SIZE, HANDLE_SIZE);
    private final Rect topHandle = new Rect(0, 0, HANDLE_SIZE, HANDLE_SIZE);
    private final Rect rightHandle = new Rect(0, 0, HANDLE_SIZE, HANDLE_SIZE);
    private final Rect bottomHandle = new Rect(0, 0, HANDLE_SIZE, HANDLE_SIZE);

    /**
     * Hit tests against the handle rects as drawHandles last placed them, in the same coordinates
     * as the field rect. Before the first drawHandles call every handle covers 0..32 at the
     * origin. The tests use the full HANDLE_SIZE squares, not the smaller squares drawn on screen.
     */
    public boolean isTop(int x, int y) { return topHandle.contains(x, y); };
    public boolean isLeft(int x, int y) { return leftHandle.contains(x, y); };
    public boolean isRight(int x, int y) { return rightHandle.contains(x, y); };
    public boolean isBottom(int x, int y) { return bottomHandle.contains(x, y); };

    /**
     * Paints each side whose border width is positive as a solid band inside the rect in the
     * foreground colour. Borders therefore eat into the field rather than growing it, and where
     * two bands meet the corner is painted twice.
     */
    private void drawBorder(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getFgColor());
        if(getLeftBorder() > 0) {
            Rect rect = new Rect(getRect());
            rect.right = rect.left + getLeftBorder();
            canvas.drawRect(rect, paint);
        }
        if(getRightBorder() > 0) {
            Rect rect = new Rect(getRect());
            rect.left = rect.right - getRightBorder();
            canvas.drawRect(rect, paint);
        }
        if(getTopBorder() > 0) {
            Rect rect = new Rect(getRect());
            rect.bottom = rect.top + getTopBorder();
            canvas.drawRect(rect, paint);
        }
        if(getBottomBorder() > 0) {
            Rect rect = new Rect(getRect());
            rect.top = rect.bottom - getBottomBorder();
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Fills the whole rect in the background colour, with whatever alpha bgColor carries.
     */
    private void drawFill(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getBgColor());
        canvas.drawRect(getRect(), paint);
    }

    /**
     * Sets every pixel inside the rect to fully transparent with PorterDuff CLEAR, wiping whatever
     * the canvas held there. draw uses this instead of the tiled placeholder when no Context is
     * given.
     */
    private void clearFill(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(getRect(), paint);
    }

    /**
     * Draws the bitmap scaled to cover the whole rect with its aspect ratio kept and centred. It
     * is clipped to the rect, so any overflow is cut off.
     */
    private void drawBitmap(Canvas canvas, Bitmap bitmap) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect destRect = new Rect(getRect());
        RectF src = new RectF(srcRect);
        RectF dest = new RectF(destRect);
        float srcRatio = src.width()/src.height();
        float destRatio = dest.width()/dest.height();
        if (destRatio < srcRatio) {
            // = scale to fit height
            float offset = (srcRatio * dest.height() - dest.width()) / 2;
            dest.inset(-offset, 0);
        } else {
            // = scale to fit width
            float offset = (dest.height() - dest.width() / srcRatio) / 2;
            dest.inset(0, offset);
        }
        // save/restore limits the clip to this one bitmap, so later drawing on the canvas is not
        // cut to the rect.
        canvas.save();
        canvas.clipRect(new Rect(destRect));
        canvas.drawBitmap(bitmap, srcRect, dest, paint);
        canvas.restore();
    }

    /**
     * Paints a placeholder: first the rect is filled with bgColor at the given alpha, where
     * setAlpha after setColor replaces the colour's own alpha. Then as many whole copies of the
     * resource bitmap as fit are drawn, centred as a grid and clipped to the rect. The resource is
     * decoded again on every call.
     */
    private void drawResourceTiled(Context context, Canvas canvas, int bitmapResourceId, int bgColor, int alpha)  {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(bgColor);
        paint.setAlpha(alpha);
        canvas.drawRect(getRect(), paint);
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), bitmapResourceId);
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        canvas.save();
        canvas.clipRect(getRect());
        // Counts whole tiles that fit, at least one per axis. Example: a 300 x 50 rect with a 48 x
        // 48 icon gives 6 x 1 tiles and pads (300 - 288)/2 = 6 and (50 - 48)/2 = 1. An icon larger
        // than the rect gives one tile with pad 0, drawn from the top-left corner and cut by the
        // clip.
        int tiles_x = Integer.max(1, (getRect().width() / (int)w));
        int tiles_y = Integer.max(1, (getRect().height() / (int)h));
        int pad_x = Integer.max(0,(int)(getRect().width() - (tiles_x * w)) / 2);
        int pad_y = Integer.max(0,(int)(getRect().height() - (tiles_y * h)) / 2);
        float x = getRect().left + pad_x;
        float y = getRect().top + pad_y;
        // Walks column by column: y runs down one column and is reset to the top pad before the
        // next, while x advances one tile width.
        for(int i = 0; i < tiles_x; i++) {
            for(int j = 0; j < tiles_y; j++) {
                canvas.drawBitmap(bitmap, x, y,null);
                y += h;
            }
            x += w;
            y = getRect().top + pad_y;
        }
        canvas.restore();
    }

    /**
     * Renders the field, with the fill mode picking the branch. Media modes draw a placeholder, or
     * clear the rect when context is null, plus borders. Other modes draw text when it is
     * non-empty; with empty text only FILL_RECT paints anything, namely its fill and borders, and
     * FILL_NONE and FILL_TEXT draw nothing.
     */
    public void draw(Canvas canvas, String animationDir, Context context) {
        if (getFillMode() == FILL_PNG) {
            if(context != null) {
                drawResourceTiled(context, canvas, R.drawable.ic_action_cg, Color.CYAN, 150);
            } else {
                clearFill(canvas);
            }
            // the png file is named after the text content
            String bitmapPath = animationDir + File.separator + getText() + ".png";
            // The image and its borders appear only when the text is non-empty and the file
            // exists; otherwise just the placeholder or the cleared rect remains. Example:
            // animationDir "/a" and text "logo" look for "/a/logo.png".
            if(getText() != null && getText().length() > 0 && Utils.exists(bitmapPath)) {
                drawBitmap(canvas, BitmapFactory.decodeFile(bitmapPath));
                drawBorder(canvas);
            }
        } else if(getFillMode() == FILL_CAM) {
            if(context != null) {
                drawResourceTiled(context, canvas, R.drawable.ic_action_cam, Color.BLUE, 150);
            } else {
                clearFill(canvas);
            }
            drawBorder(canvas);
        } else if(getFillMode() == FILL_MP1) {
            if(context != null) {
                drawResourceTiled(context, canvas, R.drawable.ic_action_mp1, Color.RED, 150);
            } else {
                clearFill(canvas);
            }
            drawBorder(canvas);
        } else if(getFillMode() == FILL_MP2) {
            if(context != null) {
                drawResourceTiled(context, canvas, R.drawable.ic_action_mp2, Color.GREEN, 150);
            } else {
                clearFill(canvas);
            }
            drawBorder(canvas);
        } else if(getText() != null && getText().length() > 0) {
            // Create an instance of TextPaint
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            // Text is drawn in fgColor, with textHeight used directly as the paint's text size in
            // px.
            textPaint.setColor(getFgColor());
            textPaint.setTextSize(getTextHeight());
            // ALIGN_NORMAL stays for unknown horizontal codes. Alignment only places lines inside
            // the layout width; the layout itself is always translated to the left margin further
            // down.
            Layout.Alignment format = Layout.Alignment.ALIGN_NORMAL;
            switch(getHorizontalAlignMode()) {
                case HORIZONTAL_ALIGN_CENTER:
                    format = Layout.Alignment.ALIGN_CENTER;
                    break;
                case HORIZONTAL_ALIGN_LEFT:
                    format = Layout.Alignment.ALIGN_NORMAL;
                    break;
                case HORIZONTAL_ALIGN_RIGHT:
                    format = Layout.Alignment.ALIGN_OPPOSITE;
                    break;
            }
            Typeface typeface = Typeface.DEFAULT;
            switch(getTypeface()) {
                case TYPE_DEFAULT:
                    typeface = Typeface.DEFAULT;
                    break;
                case TYPE_DEFAULT_BOLD:
                    typeface = Typeface.DEFAULT_BOLD;
                    break;
                case TYPE_MONOSPACE:
                    typeface = Typeface.MONOSPACE;
                    break;
                case TYPE_SANS_SERIF:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case TYPE_SERIF:
                    typeface = Typeface.SERIF;
                    break;
            }
            // TEXT_BOLD is 0, which is also Data's default textStyle, so new fields render bold.
            // Unknown codes fall back to the same bold style.
            switch(getTextStyle()) {
                case TEXT_BOLD:
                    textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
                    break;
                case TEXT_BOLD_ITALIC:
                    textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD_ITALIC));
                    break;
                case TEXT_ITALIC:
                    textPaint.setTypeface(Typeface.create(typeface, Typeface.ITALIC));
                    break;
                case TEXT_NORMAL:
                    textPaint.setTypeface(Typeface.create(typeface, Typeface.NORMAL));
                    break;
                default:
                    textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
                    break;
            }
            float spacingMultiplier = 1;
            float spacingAddition = 0;
            boolean includePadding = true;
            // Lines wrap at the rect width minus both side margins, clamped at 0 for rects
            // narrower than their margins. For the default field that is 300 - 8 - 8 = 284 px.
            StaticLayout textLayout = new StaticLayout(getText(), textPaint, Math.max(0, getRect().width() - getLeftMargin() - getRightMargin()), format, spacingMultiplier, spacingAddition, includePadding);
            // Measures the wrapped text as a margin-padded box at the origin; only the FILL_TEXT
            // branch uses it.
            Rect bounds = getLayoutBounds(textLayout, textPaint);
            // FILL_RECT paints the background and borders first, so the text drawn afterwards sits
            // on top.
            if (getFillMode() == FILL_RECT) {
                drawFill(canvas);
                drawBorder(canvas);
            } else if (getFillMode() == FILL_TEXT) {
                Paint paintFg = new Paint(Paint.ANTI_ALIAS_FLAG);
                paintFg.setStyle(Paint.Style.FILL);
                paintFg.setColor(getBgColor());
                Paint paintBg = new Paint(Paint.ANTI_ALIAS_FLAG);
                paintBg.setStyle(Paint.Style.FILL);
                paintBg.setColor(getFgColor());
                switch (getHorizontalAlignMode()) {
                    case HORIZONTAL_ALIGN_CENTER: {
                        switch (getVerticalAlignMode()) {
                            case VERTICAL_ALIGN_CENTER:
                                // Centres the box on the rect. Because bounds starts at (0,0), the
                                // top and bottom cases can offset by rect.top, or by rect.bottom
                                // minus the box height, directly.
                                bounds.offset(getRect().centerX() - bounds.centerX(), getRect().centerY() - bounds.centerY());
                                break;

                            case VERTICAL_ALIGN_TOP:
                                bounds.offset(getRect().centerX() - bounds.centerX(), getRect().top);
                                break;

                            case VERTICAL_ALIGN_BOTTOM:
                                bounds.offset(getRect().centerX() - bounds.centerX(), getRect().bottom - bounds.height());
                                break;

                        }
                        canvas.drawRect(bounds, paintFg);
                    }
                    break;

                    // The left-aligned box starts at rect.left. Only this alignment also outlines
                    // the box with border bands, using the same inside-the-edge rule as
                    // drawBorder.
                    case HORIZONTAL_ALIGN_LEFT: {
                        switch (getVerticalAlignMode()) {
                            case VERTICAL_ALIGN_CENTER:
                                bounds.offset(getRect().left, getRect().centerY() - bounds.centerY());
                                break;

                            case VERTICAL_ALIGN_TOP:
                                bounds.offset(getRect().left, getRect().top);
                                break;

                            case VERTICAL_ALIGN_BOTTOM:
                                bounds.offset(getRect().left, getRect().bottom - bounds.height());
                                break;

                        }
                        canvas.drawRect(bounds, paintFg);
                        if (getLeftBorder() > 0) {
                            Rect rect = new Rect(bounds);
                            rect.right = rect.left + getLeftBorder();
                            canvas.drawRect(rect, paintBg);
                        }
                        if (getRightBorder() > 0) {
                            Rect rect = new Rect(bounds);
                            rect.left = rect.right - getRightBorder();
                            canvas.drawRect(rect, paintBg);
                        }
                        if (getTopBorder() > 0) {
                            Rect rect = new Rect(bounds);
                            rect.bottom = rect.top + getTopBorder();
                            canvas.drawRect(rect, paintBg);
                        }
                        if (getBottomBorder() > 0) {
                            Rect rect = new Rect(bounds);
                            rect.top = rect.bottom - getBottomBorder();
                            canvas.drawRect(rect, paintBg);
                        }
                    }
                    break;

                    // The right-aligned box ends at rect.right: it is offset by rect.right minus
                    // the box width, since the box starts at 0.
                    case HORIZONTAL_ALIGN_RIGHT: {
                        switch (getVerticalAlignMode()) {
                            case VERTICAL_ALIGN_CENTER:
                                bounds.offset(getRect().right - bounds.width(), getRect().centerY() - bounds.centerY());
                                break;

                            case VERTICAL_ALIGN_TOP:
                                bounds.offset(getRect().right - bounds.width(), getRect().top);
                                break;

                            case VERTICAL_ALIGN_BOTTOM:
                                bounds.offset(getRect().right - bounds.width(), getRect().bottom - bounds.height());
                                break;

                        }
                        canvas.drawRect(bounds, paintFg);
                    }
                    break;
                }
            }
            // The translation puts the layout's top-left at the chosen point; restore undoes it
            // afterwards. The horizontal start is always left + leftMargin, because the layout
            // itself aligns lines within its width.
            canvas.save();
            switch (getVerticalAlignMode()) {
                case VERTICAL_ALIGN_CENTER:
                    // Centre case: the layout height is halved with integer division. Example: the
                    // default rect's centreY of 125 and a 40 px tall layout put the layout top at
                    // 105.
                    canvas.translate(getRect().left + getLeftMargin(), getRect().centerY() - (textLayout.getHeight() / 2));
                    break;

                case VERTICAL_ALIGN_TOP:
                    canvas.translate(getRect().left + getLeftMargin(), getRect().top + getTopMargin());
                    break;

                case VERTICAL_ALIGN_BOTTOM:
                    // Bottom case: the layout top is set so that its last line ends bottomMargin
                    // above rect.bottom.
                    canvas.translate(getRect().left + getLeftMargin(), getRect().bottom - getBottomMargin() - textLayout.getHeight());
                    break;
            }
            textLayout.draw(canvas);
            canvas.restore();
        } else if(getFillMode() == FILL_RECT){
            drawFill(canvas);
            drawBorder(canvas);
        }
    }

    /**
     * Draws the selection outline as a wide translucent stroke under a 2 px opaque one in the same
     * colour. It then moves the four hit-test handles to the edge midpoints and draws them. The
     * drawn squares are shrunk by scaleRect using 1/scale, while the hit-test rects keep the full
     * HANDLE_SIZE.
     */
    public void drawHandles(Canvas canvas, float scale, boolean limited) {
        int w = getRect().right - getRect().left;
        int h = getRect().bottom - getRect().top;
        float inset = 1f/scale;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10f);
        paint.setColor(0x7f0080ff);
        canvas.drawRect(getRect(), paint);
        paint.setStrokeWidth(2f);
        paint.setColor(0xff0080ff);
        canvas.drawRect(getRect(), paint);
        Paint paintHandle = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintHandle.setStyle(Paint.Style.FILL);
        paintHandle.setColor(0xff0080ff);
        // Each handle is centred on an edge midpoint. Example: for rect 100,100-400,150 (w 300, h
        // 50) the left handle spans 84..116 x 109..141 and the top handle 234..266 x 84..116.
        leftHandle.offsetTo(getRect().left - (HANDLE_SIZE / 2), getRect().top + (h / 2) - (HANDLE_SIZE / 2));
        canvas.drawRect(scaleRect(leftHandle, inset), paintHandle);
        topHandle.offsetTo(getRect().left + (w / 2) - (HANDLE_SIZE / 2), getRect().top - (HANDLE_SIZE / 2));
        canvas.drawRect(scaleRect(topHandle, inset), paintHandle);
        bottomHandle.offsetTo(getRect().left + (w / 2) - (HANDLE_SIZE / 2), getRect().bottom - (HANDLE_SIZE / 2));
        canvas.drawRect(scaleRect(bottomHandle, inset), paintHandle);
        rightHandle.offsetTo(getRect().right - (HANDLE_SIZE / 2), getRect().top + (h / 2) - (HANDLE_SIZE / 2));
        canvas.drawRect(scaleRect(rightHandle, inset), paintHandle);
    }

    /**
     * Measures the laid-out text. Width is the widest line, taken from Layout.getDesiredWidth over
     * each line's character range; height is the sum of each line's bounds height; then the
     * margins are added. Example: lines of 120 and 90 px, each 38 px tall, with the default
     * margins give a 136 x 84 box at (0,0).
     */
    private Rect getLayoutBounds(StaticLayout layout, TextPaint paint) {
        Rect rect = new Rect();
        int width = 0;
        int height = 0;
        for(int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, (int)Layout.getDesiredWidth(layout.getText(), layout.getLineStart(i), layout.getLineEnd(i), paint));
            layout.getLineBounds(i, rect);
            height += rect.height();
        }
        return new Rect(0, 0, width + getLeftMargin() + getRightMargin(), height + getTopMargin() + getBottomMargin());
    }

    /**
     * Returns a copy of r shrunk on each side by half of the value Utils.scaleInt gives for its
     * width and for its height. r itself is left untouched, so the hit-test handle keeps its full
     * size.
     */
    private Rect scaleRect(Rect r, float scale) {
        int w = Utils.scaleInt(r.width(), scale);
        int h = Utils.scaleInt(r.height(), scale);
        Rect r1 = new Rect(r);
        r1.inset(w / 2, h / 2);
        return r1;
    }
}
