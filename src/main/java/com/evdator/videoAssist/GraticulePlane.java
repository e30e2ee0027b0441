/*
 * Draws a transparent control overlay for five inputs into a Surface that wraps a SurfaceTexture.
 * The inputs are camera, two media players, CG and program, indexed 0–4 as in the sources array.
 * The constructor builds the paints and the surface, lays out each input's frame geometry with
 * initFrame, then maps the same layout to touch coordinates with calcTouchRect. onMessage,
 * subscribed on a Guava EventBus, only updates the highlight, level, position, duration and option
 * fields. draw() later renders that state on a new thread by locking the surface canvas and
 * calling drawFrame for every visible input. The public rectangles and getters expose the touch
 * areas, with quadrant areas in phone multiview.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Surface;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * The texture state it relies on comes from OESTexture: surfaceTexture, textureUpdated,
 * createSurfaceTexture and releaseSurfaceTexture.
 */
public class GraticulePlane extends OESTexture {
    private final String TAG = "GraticulePlane";

    private static final boolean VERBOSE = false;

    /**
     * These base sizes are in unscaled units; the constructor multiplies each by densityAdjust
     * before use.
     */
    private static final int FONT_HEIGHT = 12;
    private static final int STROKE_WIDTH = 1;
    private static final float THUMB_RADIUS = 5f;
    private static final float FADER_WIDTH = 3f;

    /**
     * Set true as the constructor's last step and false in release(); isSourceOpen() with no
     * argument returns it.
     */
    private boolean isOpen = false;
    /**
     * Selects which preview frame the phone layout draws in draw(), and whether the rectangle
     * getters return full frames or multiview quadrants; PREVIEW messages change it.
     */
    private int previewSource = Msg.CAM;
    /**
     * A value of -1 here and in the next four fields means not reported; drawCameraOptions and
     * drawPlayerOptions draw no label for -1.
     */
    private int zoomPosition = -1;
    private int autoExposureLock = -1;
    private int autoWhiteBalanceLock = -1;
    private int mp1LoopStatus = -1;
    private int mp2LoopStatus = -1;

    private final Context context;
    private final VideoSurfaceView glview;

    private final int width;
    private final int height;
    /**
     * Buffer-to-touch mapping: touch = buffer × scale + offset; calcTouchRect replaces all three,
     * and the option drawers invert the mapping with (x - hOffset) / scale.
     */
    private float scale;
    private float hOffset;
    private float vOffset;

    private final EventBus eventBus;
    private final Preferences preferences;
    /**
     * Both come from Preferences once: layout picks one of the three geometries, and output gates
     * the program's slot-7 button in drawFrame.
     */
    private final int layout;
    private final int output;

    /**
     * Sizes derived once from the base constants and densityAdjust in the constructor.
     */
    private final int textSize;
    private final int iconSize;
    private final int strokeSize;
    private final float thumbRadius;
    private final float faderWidth;

    /**
     * The surface wraps surfaceTexture; canvas holds a valid object only between lockCanvas and
     * unlockCanvasAndPost inside draw(), and drawFrame and the option drawers write through it.
     */
    private Surface surface;
    private Canvas canvas;

    /**
     * linePaint strokes frame borders and linePaint2 fills the translucent backing behind text and
     * buttons; iconPaint1 is the normal white icon colour and iconPaint2 the highlighted red one.
     */
    private Paint linePaint;
    private Paint linePaint1;
    private Paint faderPaint;
    private Paint thumbPaint;
    private Paint linePaint2;
    private Paint textPaint1;
    private Typeface textFont;
    private Paint textPaint2;
    private Typeface iconFont;
    private Paint iconPaint1;
    private Paint iconPaint2;

    /**
     * Program touch areas in screen coordinates, filled by calcTouchRect; they stay null if the
     * layout matches none of the three cases.
     */
    public RectF pgmRect;
    public RectF pgmRecRect;
    public RectF pgmSnapRect;
    /**
     * Per-input layout positions in buffer coordinates, indexed 0–4 like sources and filled by
     * initFrame; most of them are text baselines for glyphs drawn centre-aligned.
     */
    private final float[] captionY = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconLeftX = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconRightX = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconTopY = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconBottomY = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconCenterRightX = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconCenterY = new float[] { 0, 0, 0, 0, 0 };
    private final float[] iconCenterX = new float[] { 0, 0, 0, 0, 0 };
    private final float[] durationX = new float[] { 0, 0, 0, 0, 0 };
    private final float[] durationY = new float[] { 0, 0, 0, 0, 0 };

    private final float[] positionX = new float[] { 0, 0, 0, 0, 0 };
    private final float[] positionY = new float[] { 0, 0, 0, 0, 0 };
    private final float[] levelY = new float[] { 0, 0, 0, 0, 0 };
    /**
     * fader is the vertical track; thumb is the knob at level 0; refLevel is that knob moved up to
     * level 100, and drawFrame draws a line through its centre.
     */
    private final RectF[] fader = new RectF[] { null, null, null, null, null };
    private final RectF[] thumb = new RectF[] { null, null, null, null, null };
    private final RectF[] refLevel = new RectF[] { null, null, null, null, null };

    /**
     * Captions indexed by input number; the same index selects rows of icons, highlight and
     * button.
     */
    private final String[] sources = new String[] {
            "CAM", "MP 1", "MP 2", "CG", "PGM"
    };
    /**
     * icons[input][slot] holds the glyph for each of 8 button slots, and an empty string means
     * that slot has no button. Slot 0 is left-top, 1 left-centre, 2 left-bottom, 3 right-top, 5
     * right-bottom, 6 centre and 7 three-quarters across at the top. Slot 4 is empty in every row.
     * initFrame creates a rectangle only for non-empty slots, and drawFrame checks isEmpty before
     * each draw.
     */
    private final String[][] icons = new String[][] {
            { "\uf138", "\uf137", "\uf00d", "", "", "", "T", "\uf026" },
            { "\uf07c", "\uf16a", "\uf00d", "", "", "", "T", "\uf026" },
            { "\uf07c", "\uf16a", "\uf00d", "", "", "", "T", "\uf026" },
            { "\uf07c", "\uf0dc", "\uf00d", "\uf055", "", "\uf056", "T", "" },
            { "", "", "", "\uf111", "", "\uf030", "", "\uf026" },
    };
    /**
     * Chooses iconPaint2 over iconPaint1 for a slot, and also serves as open state:
     * isSourceOpen(int) reads slots 0 and 1 for the camera, slot 0 for the players and CG, and
     * slot 3 for the program.
     */
    private final boolean[][] highlight = new boolean[][] {
            { false, false, false, false, false, false, false, false },
            { false, false, false, false, false, false, false, false },
            { false, false, false, false, false, false, false, false },
            { false, false, false, false, false, false, false, false },
            { false, false, false, false, false, false, false, false },
    };
    /**
     * Button rectangles in buffer coordinates, left null where the matching icons entry is empty.
     */
    private final RectF[][] button = new RectF[][] {
            { null, null, null, null, null, null, null, null },
            { null, null, null, null, null, null, null, null },
            { null, null, null, null, null, null, null, null },
            { null, null, null, null, null, null, null, null },
            { null, null, null, null, null, null, null, null },
    };
    /**
     * position and duration are shown only when positive, except that open players always show
     * position. level runs 0–127 to match the fader scale, and -1 hides the fader; it starts at -1
     * for CG and program, and onMessage writes only indices 0–2.
     */
    private final long[] duration = new long[] { 0, 0, 0, 0, 0 };
    private final long[] position = new long[] { 0, 0, 0, 0, 0 };
    private final int[] level = new int[] { 0, 0, 0, -1, -1 };
    //                            cam, mp1, mp2,   cg, pgm
    private final int[] take_video_mode = new int[] { 0, 0, 0, 0, -1 };
    /**
     * Take option codes per input, -1 where an input has none. In drawTakeOptions, 0 and 1 select
     * the first two labels and any other value selects the "N" label.
     */
    private final int[] take_audio_mode = new int[] { 0, 0, 0, -1, -1 };
    private final int[] take_audio_level = new int[] { 100, 100, 100, -1, -1 };

    /**
     * 16 floats (64 bytes / 4) forming four vertices of four floats each. Each vertex is a
     * unit-square corner followed by a texture coordinate whose v is flipped: y 0 pairs with v 1.
     */
    private final FloatBuffer vertex;

    /**
     * The order of steps matters here. initFrame reads iconPaint1, textPaint2, faderWidth and
     * thumbRadius, so the paints and sizes must exist first. calcTouchRect reads pvwWd, pvwHt,
     * pgmWd and pgmHt, so the layout block must run before it.
     */
    public GraticulePlane(Context context, final EventBus eventBus,
                          VideoSurfaceView glview,
                          int width, int height,
                          float scale, float hOffset, float vOffset) {
        super();
        this.context = context;
        this.glview = glview;

        this.width = width;
        this.height = height;
        this.scale = scale;
        this.hOffset = hOffset;
        this.vOffset = vOffset;

        this.eventBus = eventBus;
        // Registration lets onMessage receive Msg objects posted on this bus until release()
        // unregisters.
        this.eventBus.register(this);
        this.preferences = new Preferences(context);
        this.layout = preferences.layout();
        this.output = preferences.output();

        // The factor 0.00625 is 1/160, so densityAdjust = densityDpi / 160 / scale. Example:
        // densityDpi 320 and scale 2 give 0.00625 × 320 × 0.5 = 1.0, leaving the sizes at their
        // base values. Dividing by scale offsets the scale factor that calcTouchRect applies
        // between buffer and touch coordinates.
        float densityAdjust = 0.00625f * context.getResources().getDisplayMetrics().densityDpi * (1 / this.scale);
        this.textSize = Utils.scaleInt(FONT_HEIGHT, densityAdjust);
        this.iconSize = Utils.scaleInt(FONT_HEIGHT, densityAdjust);
        this.strokeSize = Utils.scaleInt(STROKE_WIDTH, densityAdjust);
        this.thumbRadius = Utils.scaleFloat(THUMB_RADIUS, densityAdjust);
        this.faderWidth = Utils.scaleFloat(FADER_WIDTH, densityAdjust);

        // Any RuntimeException in this block only prints a stack trace, and construction goes on
        // with whatever fields were set.
        try {
            textureUpdated = false;
            surfaceTexture = createSurfaceTexture();
            // Sizing the buffer to width × height makes canvas coordinates equal the layout
            // coordinates that initFrame and drawFrame use.
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);

            linePaint = new Paint();
            // Frame borders are grey in the remote-server layout and red in the others.
            if (this.layout == Preferences.REMOTE_SERVER) {
                linePaint.setColor(0xff8f8f8f);
            } else {
                linePaint.setColor(0xffbf0000);
            }
            linePaint.setStyle(Paint.Style.STROKE);
            // The border stroke is twice strokeSize; drawFrame centres it strokeSize/2 inside the
            // frame edge.
            linePaint.setStrokeWidth(strokeSize * 2);

            linePaint1 = new Paint();
            linePaint1.setColor(0xffbfbfbf);
            linePaint1.setStyle(Paint.Style.STROKE);
            linePaint1.setStrokeWidth(strokeSize);

            faderPaint = new Paint();
            // Alpha 0xbf makes the fader track partly see-through, while thumbPaint below is
            // opaque.
            faderPaint.setColor(0xbfeeeeee);
            faderPaint.setStyle(Paint.Style.FILL);
            faderPaint.setStrokeWidth(strokeSize);

            thumbPaint = new Paint();
            thumbPaint.setColor(0xffeeeeee);
            thumbPaint.setStyle(Paint.Style.FILL);
            thumbPaint.setStrokeWidth(strokeSize);

            linePaint2 = new Paint();
            // Alpha 0x2f gives a faint black fill, drawn under captions, readouts and button ovals
            // so white text stays readable over video.
            linePaint2.setColor(0x2f000000);
            linePaint2.setStyle(Paint.Style.FILL);

            textPaint1 = new Paint();
            textFont = Typeface.defaultFromStyle(Typeface.BOLD);
            textPaint1.setTypeface(textFont);
            textPaint1.setTextSize(textSize);
            textPaint1.setAntiAlias(true);
            textPaint1.setColor(0xffffffff);
            textPaint1.setTextAlign(Paint.Align.CENTER);

            textPaint2 = new Paint();
            textFont = Typeface.defaultFromStyle(Typeface.BOLD);
            textPaint2.setTypeface(textFont);
            // Readouts and option labels use 80% of the caption size.
            textPaint2.setTextSize(Utils.scaleInt(textSize, 0.8f));
            textPaint2.setAntiAlias(true);
            textPaint2.setColor(0xffffffff);
            textPaint2.setTextAlign(Paint.Align.CENTER);

            // The icon typeface is loaded from the app's assets; if loading throws, the catch
            // below leaves both icon paints unset.
            iconFont = Typeface.createFromAsset(context.getAssets(), "fonts/FontAwesome.otf");

            iconPaint1 = new Paint();
            iconPaint1.setTypeface(iconFont);
            iconPaint1.setTextSize(iconSize);
            iconPaint1.setAntiAlias(true);
            iconPaint1.setColor(0xffffffff);
            iconPaint1.setTextAlign(Paint.Align.CENTER);

            iconPaint2 = new Paint();
            iconPaint2.setTypeface(iconFont);
            iconPaint2.setTextSize(iconSize);
            iconPaint2.setAntiAlias(true);
            // Red variant, chosen wherever the matching highlight flag is set.
            iconPaint2.setColor(0xffff0000);
            iconPaint2.setTextAlign(Paint.Align.CENTER);
        } catch (RuntimeException re) {
            re.printStackTrace();
        }

        // Tablet: five equal full-height columns, with previews 0–3 from the left and program on
        // the right. Example: width 1920 gives pvwWd 384 and a program column starting at x 1536.
        if (layout == Preferences.TABLET) {
            pvwHt = height;
            pvwWd = width / 5;
            pgmHt = height;
            pgmWd = width / 5;
            initFrame(0, 0, 0, pvwWd, pvwHt);
            initFrame(1, 1 * pvwWd, 0, pvwWd, pvwHt);
            initFrame(2, 2 * pvwWd, 0, pvwWd, pvwHt);
            initFrame(3, 3 * pvwWd, 0, pvwWd, pvwHt);
            initFrame(4, 4 * pvwWd, 0, pgmWd, pgmHt);
        } else if (layout == Preferences.PHONE) {
            pvwHt = height / 2;
            pvwWd = width;
            pgmHt = height / 2;
            pgmWd = width;
            initFrame(0, 0, height / 2, width, height / 2);
            initFrame(1, 0, pgmHt, pvwWd, pvwHt);
            initFrame(2, 0, pgmHt, pvwWd, pvwHt);
            initFrame(3, 0, pgmHt, pvwWd, pvwHt);
            initFrame(4, 0, 0, pgmWd, pgmHt);
        } else if (layout == Preferences.REMOTE_SERVER) {
            pvwHt = height / 4;
            pgmHt = height;
            if (preferences.aspectRatio() == Preferences.AspectRatio.ASPECT_1x1) {
                pvwWd = pvwHt;
                pgmWd = pgmHt;
            } else {
                pvwWd = Utils.scaleInt(pvwHt, 16.0f / 9.0f);
                pgmWd = Utils.scaleInt(pgmHt, 16.0f / 9.0f);
            }
            initFrame(0, pgmWd, 0, pvwWd, pvwHt);
            initFrame(1, pgmWd, pvwHt, pvwWd, pvwHt);
            initFrame(2, pgmWd, pvwHt * 2, pvwWd, pvwHt);
            initFrame(3, pgmWd, pvwHt * 3, pvwWd, pvwHt);
            initFrame(4, 0, 0, pgmWd, pgmHt);
        }
        // If the layout is none of the three, the four sizes stay 0 and calcTouchRect returns
        // before setting any rectangle.
        calcTouchRect(scale, hOffset, vOffset);

        ByteBuffer bb = ByteBuffer.allocateDirect(64);
        // GL-facing buffers must use native byte order; allocateDirect alone gives big-endian.
        bb.order(ByteOrder.nativeOrder());
        vertex = bb.asFloatBuffer();

        vertex.position(0);
        vertex.put( 0.0f);vertex.put( 0.0f);vertex.put( 0.0f);vertex.put(1.0f);
        vertex.put( 0.0f);vertex.put( 1.0f);vertex.put( 0.0f);vertex.put(0.0f);
        vertex.put( 1.0f);vertex.put( 1.0f);vertex.put( 1.0f);vertex.put(0.0f);
        vertex.put( 1.0f);vertex.put( 0.0f);vertex.put( 1.0f);vertex.put(1.0f);
        // Rewinding after the puts lets a reader start at the first float.
        vertex.position(0);

        this.isOpen = true;
    }

    /**
     * Frame sizes set by the constructor's layout block and read by draw() and calcTouchRect.
     */
    private int pvwHt;
    private int pvwWd;
    private int pgmHt;
    private int pgmWd;

    /**
     * Computes every position for one input's frame at (left, top, width, height) in buffer
     * coordinates. It takes one icon glyph's bounds (ibounds) as the unit for spacing, and the
     * sample "_88:88" in textPaint2 (bounds) as the width of a readout. Every button is built from
     * the bounds of icons[1][0], grown on all sides. It must run after the paints exist and before
     * drawFrame uses these arrays.
     */
    private void initFrame(int ams_input, int left, int top, int width, int height) {
        Rect bounds = new Rect();
        Rect ibounds = new Rect();
        String iconGlyph = "\uf138";
        String timeText = "_88:88";
        iconPaint1.getTextBounds(iconGlyph, 0, iconGlyph.length(), ibounds);
        textPaint2.getTextBounds(timeText, 0, timeText.length(), bounds);

        // Example: an icon 20 wide and 20 high in a frame at left 0, top 0 gives captionY 30,
        // iconTopY 40 and iconLeftX 30.
        captionY[ams_input] = top + ibounds.height() + ibounds.height() / 2f;
        iconLeftX[ams_input] = left + ibounds.width() + ibounds.width() / 2f;
        iconRightX[ams_input] = left + width - ibounds.width() - ibounds.width() / 2f;
        iconTopY[ams_input] = top + ibounds.height() + ibounds.height();
        iconCenterX[ams_input] = left + width / 2f - ibounds.width() / 2f;
        // Slot 7 sits three quarters of the way across the frame.
        iconCenterRightX[ams_input] = left + width / 4f * 3f;
        iconCenterY[ams_input] = top + height / 2f + ibounds.height() / 2f;
        iconBottomY[ams_input] = top + height - ibounds.height();

        // The track is centred on iconRightX and runs from one icon height below the top down to
        // room for two readout heights plus the thumb radius.
        fader[ams_input] = new RectF();
        fader[ams_input].left = iconRightX[ams_input] - faderWidth / 2f;
        fader[ams_input].top = top + ibounds.height();
        fader[ams_input].right = fader[ams_input].left + faderWidth;
        fader[ams_input].bottom = top + height - bounds.height() * 2 - thumbRadius;

        // The thumb is a circle bounding box centred on the track bottom, which is level 0.
        thumb[ams_input] = new RectF();
        thumb[ams_input].left = iconRightX[ams_input] - thumbRadius;
        thumb[ams_input].top = fader[ams_input].bottom - thumbRadius;
        thumb[ams_input].right = iconRightX[ams_input] + thumbRadius;
        thumb[ams_input].bottom = fader[ams_input].bottom + thumbRadius;

        refLevel[ams_input] = new RectF(thumb[ams_input]);
        // 127 level steps span the track; this local scale hides the field. Example: a 254-pixel
        // track gives 2 pixels per step, so refLevel sits 200 pixels above the bottom.
        float scale = (fader[ams_input].bottom - fader[ams_input].top) / 127F;
        float reflevel = 100f;
        refLevel[ams_input].offset(0, -reflevel * scale);

        // Baseline half an icon height above the frame bottom; it is used for the level readout
        // and as the starting y of the option label stacks.
        levelY[ams_input] = top + height - ibounds.height() / 2f;

        Rect ibounds1 = new Rect();
        iconPaint1.getTextBounds(icons[1][0],
                0,
                icons[1][0].length(),
                ibounds1);
        Utils.squareRect(ibounds1);
        // getTextBounds reports bounds relative to the baseline origin. inset with -hhwidth then
        // grows the rectangle by half its height on every side. Example: a 20×20 glyph box becomes
        // a 40×40 button.
        int hhwidth = ibounds1.height() / 2;

        RectF r;
        if (!icons[ams_input][0].isEmpty()) {
            r = new RectF(ibounds1);
            // Offsetting by the baseline used in drawText places the button around the glyph as it
            // is drawn.
            r.offset(iconLeftX[ams_input] - r.width() / 2f, iconTopY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][0] = r;
            // The duration readout is centre-aligned, so its centre x is half a readout width to
            // the right of the button edge, level with the button's middle.
            durationX[ams_input] = r.right + bounds.width() / 2f;
            durationY[ams_input] = r.top + r.height() / 2f + bounds.height() / 2f;
        }
        if (!icons[ams_input][1].isEmpty()) {
            r = new RectF(ibounds1);
            r.offset(iconLeftX[ams_input] - r.width() / 2f, iconCenterY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][1] = r;
            positionX[ams_input] = r.right + bounds.width() / 2f;
            positionY[ams_input] = r.top + r.height() / 2f + bounds.height() / 2f;

            // This multiview super button is assigned for every input that has a slot-1 icon,
            // inputs 0–3. Input 3 is initialised after 0–2 in all three layouts, so its values are
            // the ones kept. It lands in the frame's upper-right quarter.
            r = new RectF(ibounds1);
            r.offset(iconLeftX[ams_input] + width / 2f - r.width() / 2f,
                    top + height / 4f + ibounds.height() / 2f);
            r.inset(-hhwidth, -hhwidth);
            cgMultiViewSuperButton = r;
            cgMultiViewSuperIcon = new Point(
                    left + width / 2 + ibounds.width() + ibounds.width() / 2,
                    top + height / 4 + ibounds.height() / 2);
        }
        if (!icons[ams_input][2].isEmpty()) {
            r = new RectF(ibounds1);
            r.offset(iconLeftX[ams_input] - r.width() / 2f, iconBottomY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][2] = r;
        }
        if (!icons[ams_input][3].isEmpty()) {
            r = new RectF(ibounds1);
            r.offset(iconRightX[ams_input] - r.width() / 2f, iconTopY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][3] = r;
            // For the program, the position readout sits to the left of the slot-3 button.
            if (ams_input == 4) {
                positionX[ams_input] = r.left - bounds.width() / 2f;
                positionY[ams_input] = r.top + r.height() / 2f + bounds.height() / 2f;
            }
        }
        if (!icons[ams_input][7].isEmpty()) {
            r = new RectF(ibounds1);
            r.offset(iconCenterRightX[ams_input] - r.width() / 2f, iconTopY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][7] = r;
        }
        if (!icons[ams_input][5].isEmpty()) {
            r = new RectF(ibounds1);
            r.offset(iconRightX[ams_input] - r.width() / 2f, iconBottomY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][5] = r;
        }
        if (!icons[ams_input][6].isEmpty()) {
            r = new RectF(ibounds1);
            r.offset(iconCenterX[ams_input] - r.width() / 2f, iconCenterY[ams_input]);
            r.inset(-hhwidth, -hhwidth);
            button[ams_input][6] = r;

            // In phone multiview each preview takes one quadrant of the preview area: camera
            // top-left, CG top-right, player 1 bottom-left, player 2 bottom-right, as draw()
            // places them. Each take button is the centre button shifted a quarter width and a
            // quarter height into its quadrant.
            switch (ams_input) {
                case 0:
                    camMultiViewTakeButton = new RectF(r);
                    camMultiViewTakeButton.offset(-width / 4f, -height / 4f);
                    camMultiViewTakeIcon = new Point(
                            left + width / 4 - ibounds.width() / 2,
                            top + height / 4 + ibounds.height() / 2);
                    break;
                case 1:
                    mp1MultiViewTakeButton = new RectF(r);
                    mp1MultiViewTakeButton.offset(-width / 4f, height / 4f);
                    mp1MultiViewTakeIcon = new Point(
                            left + width / 4 - ibounds.width() / 2,
                            top + height / 4 * 3 + ibounds.height() / 2);
                    break;
                case 2:
                    mp2MultiViewTakeButton = new RectF(r);
                    mp2MultiViewTakeButton.offset(width / 4f, height / 4f);
                    mp2MultiViewTakeIcon = new Point(
                            left + width / 4 * 3 - ibounds.width() / 2,
                            top + height / 4 * 3 + ibounds.height() / 2);
                    break;
                case 3:
                    cgMultiViewTakeButton = new RectF(r);
                    cgMultiViewTakeButton.offset(width / 4f, -height / 4f);
                    cgMultiViewTakeIcon = new Point(
                            left + width / 4 * 3 - ibounds.width() / 2,
                            top + height / 4 + ibounds.height() / 2);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws one input into the locked canvas: the border, the program's own controls, then either
     * the multiview quadrant controls, returning early, or the full set of caption, buttons,
     * readouts, fader and option labels. The arguments give the frame actually drawn, while
     * positions come from initFrame. Any exception is swallowed, so one bad frame does not stop
     * the other frames or the post in draw().
     */
    private void drawFrame(int ams_input, int left, int top, int width, int height) {
        try {
            // Insetting by half a stroke keeps the border centred strokeSize/2 inside the frame
            // edges.
            canvas.drawRect(left + (float) strokeSize / 2f,
                    top + (float) strokeSize / 2f,
                    left + width - (float) strokeSize / 2f,
                    top + height - (float) strokeSize / 2f,
                    linePaint);
            // Program-only controls: caption, slot 3 and slot 5, plus slot 7 only while the
            // program is open and output is JUICE.
            if (ams_input == 4) {
                drawFramedText(sources[ams_input],
                        canvas,
                        left + width / 2,
                        (int) captionY[ams_input],
                        textPaint1,
                        linePaint2);
                if (!icons[ams_input][3].isEmpty()) {
                    canvas.drawOval(button[ams_input][3], linePaint2);
                    if (highlight[ams_input][3])
                        canvas.drawText(
                                icons[ams_input][3],
                                iconRightX[ams_input],
                                iconTopY[ams_input],
                                iconPaint2);
                    else
                        canvas.drawText(
                                icons[ams_input][3],
                                iconRightX[ams_input],
                                iconTopY[ams_input],
                                iconPaint1);
                    // The program's position appears only while it is positive.
                    if (position[ams_input] > 0)
                        drawFramedText(Utils.timeMsecToString(position[ams_input]),
                                canvas,
                                (int) positionX[ams_input],
                                (int) positionY[ams_input],
                                textPaint2,
                                linePaint2);
                }
                if (!icons[ams_input][5].isEmpty()) {
                    canvas.drawOval(button[ams_input][5], linePaint2);
                    if (highlight[ams_input][5])
                        canvas.drawText(
                                icons[ams_input][5],
                                iconRightX[ams_input],
                                iconBottomY[ams_input],
                                iconPaint2);
                    else
                        canvas.drawText(
                                icons[ams_input][5],
                                iconRightX[ams_input],
                                iconBottomY[ams_input],
                                iconPaint1);
                }
                if (!icons[ams_input][7].isEmpty()
                        && isSourceOpen(ams_input) && output == Preferences.JUICE) {
                    canvas.drawOval(button[ams_input][7], linePaint2);
                    if (highlight[ams_input][7])
                        canvas.drawText(
                                icons[ams_input][7],
                                iconCenterRightX[ams_input],
                                iconTopY[ams_input],
                                iconPaint2);
                    else
                        canvas.drawText(
                                icons[ams_input][7],
                                iconCenterRightX[ams_input],
                                iconTopY[ams_input],
                                iconPaint1);
                }
            }
            // Phone multiview draws just the caption and quadrant buttons and returns, skipping
            // the full-frame controls. The program frame reaches the default case and returns
            // after its own block above.
            if (layout == Preferences.PHONE && previewSource == Msg.MULTIVIEW) {
                switch (ams_input) {
                    case 0:
                        // These frames are quarter size, but captionY was computed for the full
                        // preview area, which already matches the top quadrants.
                        drawFramedText(sources[ams_input],
                                canvas,
                                left + width / 2,
                                (int) captionY[ams_input],
                                textPaint1,
                                linePaint2);
                        if (isSourceOpen(ams_input)) {
                            canvas.drawOval(camMultiViewTakeButton, linePaint2);
                            canvas.drawText(icons[ams_input][6],
                                    camMultiViewTakeIcon.x,
                                    camMultiViewTakeIcon.y,
                                    iconPaint1);
                        }
                        break;
                    case 1:
                        // captionY[1] was computed with top pgmHt; adding height, which is pvwHt /
                        // 2 here, moves the caption into the bottom quadrant.
                        drawFramedText(sources[ams_input],
                                canvas,
                                left + width / 2,
                                (int) captionY[ams_input] + height,
                                textPaint1,
                                linePaint2);
                        if (isSourceOpen(ams_input)) {
                            canvas.drawOval(mp1MultiViewTakeButton, linePaint2);
                            canvas.drawText(icons[ams_input][6],
                                    mp1MultiViewTakeIcon.x,
                                    mp1MultiViewTakeIcon.y,
                                    iconPaint1);
                        }
                        break;
                    case 2:
                        drawFramedText(sources[ams_input],
                                canvas,
                                left + width / 2,
                                (int) captionY[ams_input] + height,
                                textPaint1,
                                linePaint2);
                        if (isSourceOpen(ams_input)) {
                            canvas.drawOval(mp2MultiViewTakeButton, linePaint2);
                            canvas.drawText(icons[ams_input][6],
                                    mp2MultiViewTakeIcon.x,
                                    mp2MultiViewTakeIcon.y,
                                    iconPaint1);
                        }
                        break;
                    case 3:
                        drawFramedText(sources[ams_input],
                                canvas,
                                left + width / 2,
                                (int) captionY[ams_input],
                                textPaint1,
                                linePaint2);
                        if (isSourceOpen(ams_input)) {
                            canvas.drawOval(cgMultiViewSuperButton, linePaint2);
                            // The CG super button turns red when ALPHA messages set
                            // highlight[3][1].
                            if (highlight[ams_input][1])
                                canvas.drawText(
                                        icons[ams_input][1],
                                        cgMultiViewSuperIcon.x,
                                        cgMultiViewSuperIcon.y,
                                        iconPaint2);
                            else
                                canvas.drawText(
                                        icons[ams_input][1],
                                        cgMultiViewSuperIcon.x,
                                        cgMultiViewSuperIcon.y,
                                        iconPaint1);
                            canvas.drawOval(cgMultiViewTakeButton, linePaint2);
                            canvas.drawText(icons[ams_input][6],
                                    cgMultiViewTakeIcon.x,
                                    cgMultiViewTakeIcon.y,
                                    iconPaint1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            drawFramedText(sources[ams_input],
                    canvas,
                    left + width / 2,
                    (int) captionY[ams_input],
                    textPaint1,
                    linePaint2);

            // From here on, each button is drawn as a translucent oval behind its glyph, red when
            // highlighted.
            if (!icons[ams_input][0].isEmpty()) {
                canvas.drawOval(button[ams_input][0], linePaint2);
                if (highlight[ams_input][0])
                    canvas.drawText(
                            icons[ams_input][0],
                            iconLeftX[ams_input],
                            iconTopY[ams_input],
                            iconPaint2);
                else
                    canvas.drawText(
                            icons[ams_input][0],
                            iconLeftX[ams_input],
                            iconTopY[ams_input],
                            iconPaint1);
            }
            // The camera's slot 1 is drawn even when closed, so both of its open buttons stay
            // visible; other inputs show slot 1 only when open.
            if ((ams_input == 0 || isSourceOpen(ams_input))
                    && !icons[ams_input][1].isEmpty()) {
                canvas.drawOval(button[ams_input][1], linePaint2);
                if (highlight[ams_input][1])
                    canvas.drawText(
                            icons[ams_input][1],
                            iconLeftX[ams_input],
                            iconCenterY[ams_input],
                            iconPaint2);
                else
                    canvas.drawText(
                            icons[ams_input][1],
                            iconLeftX[ams_input],
                            iconCenterY[ams_input],
                            iconPaint1);
            }
            if (isSourceOpen(ams_input)
                    && !icons[ams_input][2].isEmpty()) {
                canvas.drawOval(button[ams_input][2], linePaint2);
                if (highlight[ams_input][2])
                    canvas.drawText(
                            icons[ams_input][2],
                            iconLeftX[ams_input],
                            iconBottomY[ams_input],
                            iconPaint2);
                else
                    canvas.drawText(
                            icons[ams_input][2],
                            iconLeftX[ams_input],
                            iconBottomY[ams_input],
                            iconPaint1);
            }
            // Slot 7 buttons for camera and players need the input open; the program's slot 7 is
            // handled in the program block above.
            if ((ams_input == 0
                    || ams_input == 1
                    || ams_input == 2)
                    && isSourceOpen(ams_input)
                    && !icons[ams_input][7].isEmpty()) {
                canvas.drawOval(button[ams_input][7], linePaint2);
                if (highlight[ams_input][7])
                    canvas.drawText(
                            icons[ams_input][7],
                            iconCenterRightX[ams_input],
                            iconTopY[ams_input],
                            iconPaint2);
                else
                    canvas.drawText(
                            icons[ams_input][7],
                            iconCenterRightX[ams_input],
                            iconTopY[ams_input],
                            iconPaint1);
            }
            // CG's right-side buttons appear only while CG is open.
            if (ams_input == 3 && isSourceOpen(ams_input)) {
                if (!icons[ams_input][3].isEmpty()) {
                    canvas.drawOval(button[ams_input][3], linePaint2);
                    if (highlight[ams_input][3])
                        canvas.drawText(
                                icons[ams_input][3],
                                iconRightX[ams_input],
                                iconTopY[ams_input],
                                iconPaint2);
                    else
                        canvas.drawText(
                                icons[ams_input][3],
                                iconRightX[ams_input],
                                iconTopY[ams_input],
                                iconPaint1);
                }
                if (!icons[ams_input][5].isEmpty()) {
                    canvas.drawOval(button[ams_input][5], linePaint2);
                    if (highlight[ams_input][5])
                        canvas.drawText(
                                icons[ams_input][5],
                                iconRightX[ams_input],
                                iconBottomY[ams_input],
                                iconPaint2);
                    else
                        canvas.drawText(
                                icons[ams_input][5],
                                iconRightX[ams_input],
                                iconBottomY[ams_input],
                                iconPaint1);
                }
            }
            if (isSourceOpen(ams_input) && !icons[ams_input][6].isEmpty()) {
                canvas.drawOval(button[ams_input][6], linePaint2);
                if (highlight[ams_input][6])
                    canvas.drawText(icons[ams_input][6],
                            iconCenterX[ams_input],
                            iconCenterY[ams_input],
                            iconPaint2);
                else
                    canvas.drawText(icons[ams_input][6],
                            iconCenterX[ams_input],
                            iconCenterY[ams_input],
                            iconPaint1);
            }

            // CG duration and position are plain counts, for example 7 shows as "007". Other
            // inputs format milliseconds through Utils.timeMsecToString.
            if (duration[ams_input] > 0) {
                if (ams_input == 3) {
                    drawFramedText(String.format(Locale.getDefault(), "%03d", duration[ams_input]),
                            canvas,
                            (int) durationX[ams_input],
                            (int) durationY[ams_input],
                            textPaint2,
                            linePaint2);
                } else {
                    drawFramedText(Utils.timeMsecToString(duration[ams_input]),
                            canvas,
                            (int) durationX[ams_input],
                            (int) durationY[ams_input],
                            textPaint2,
                            linePaint2);
                }
            }

            // Players show position whenever open, even at zero, while CG shows it only when
            // positive.
            if (ams_input == 3 && position[ams_input] > 0) {
                drawFramedText(String.format(Locale.getDefault(), "%03d", position[ams_input]),
                        canvas,
                        (int) positionX[ams_input],
                        (int) positionY[ams_input],
                        textPaint2,
                        linePaint2);
            } else if (isSourceOpen(ams_input) && (ams_input == 1 || ams_input == 2)) {
                drawFramedText(Utils.timeMsecToString(position[ams_input]),
                        canvas,
                        (int) positionX[ams_input],
                        (int) positionY[ams_input],
                        textPaint2,
                        linePaint2);
            }

            // Each step moves the thumb up by scale pixels. Example: a 254-pixel track and level
            // 64 put the thumb 128 pixels above the bottom, with readout "064".
            if (level[ams_input] > -1) {
                canvas.drawRect(fader[ams_input], faderPaint);
                canvas.drawLine(refLevel[ams_input].left,
                        refLevel[ams_input].centerY(),
                        refLevel[ams_input].right,
                        refLevel[ams_input].centerY(),
                        faderPaint);

                float scale = (fader[ams_input].bottom - fader[ams_input].top) / 127F;
                RectF thumb1 = new RectF(thumb[ams_input]);
                thumb1.offset(0, -level[ams_input] * scale);
                canvas.drawOval(thumb1, thumbPaint);
                drawFramedText(String.format(Locale.getDefault(), "%03d", level[ams_input]),
                        canvas,
                        (int) iconRightX[ams_input],
                        (int) levelY[ams_input],
                        textPaint2,
                        linePaint2);
            }

            // Option labels are stacked upward from levelY. The touch rectangles passed in are
            // converted back to buffer x inside each helper.
            if (isSourceOpen(ams_input)) {
                switch (ams_input) {
                    case 0:
                        drawTakeOptions(ams_input, cam1TakeOptionsRect);
                        drawCameraOptions(ams_input, cam1OptionsRect);
                        break;
                    case 1:
                        drawTakeOptions(ams_input, mp1TakeOptionsRect);
                        drawPlayerOptions(ams_input, mp1OptionsRect);
                        break;
                    case 2:
                        drawTakeOptions(ams_input, mp2TakeOptionsRect);
                        drawPlayerOptions(ams_input, mp2OptionsRect);
                        break;
                    case 3:
                        drawTakeOptions(ams_input, cg1TakeOptionsRect);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Renders the current state on a new thread. It locks the whole surface, clears it to
     * transparent, draws the frames for the layout and posts the result. Any exception is dropped:
     * after release() surface is null and nothing is drawn.
     */
    public void draw() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    canvas = surface.lockCanvas(null);
                    // Clearing with mode CLEAR resets every pixel to transparent, so the video
                    // under the overlay shows through areas that were not drawn.
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    if (layout == Preferences.TABLET) {
                        drawFrame(0, 0, 0, pvwWd, pvwHt);
                        drawFrame(1, pvwWd, 0, pvwWd, pvwHt);
                        drawFrame(2, pvwWd * 2, 0, pvwWd,pvwHt);
                        drawFrame(3, pvwWd * 3, 0, pvwWd, pvwHt);
                        drawFrame(4, pvwWd * 4, 0, pgmWd, pgmHt);
                    } else if (layout == Preferences.PHONE) {
                        switch (previewSource) {
                            case Msg.MP1:
                                drawFrame(1, 0, pgmHt, pvwWd, pvwHt);
                                break;
                            case Msg.MP2:
                                drawFrame(2, 0, pgmHt, pvwWd, pvwHt);
                                break;
                            case Msg.CAM:
                                drawFrame(0, 0, pgmHt, pvwWd, pvwHt);
                                break;
                            case Msg.CG:
                                drawFrame(3, 0, pgmHt, pvwWd, pvwHt);
                                break;
                            case Msg.MULTIVIEW:
                                // multiview: four quarter-size previews below the program frame
                                drawFrame(0, 0, pgmHt, pvwWd / 2, pvwHt / 2);
                                drawFrame(3, pvwWd / 2, pgmHt, pvwWd / 2, pvwHt / 2);
                                drawFrame(1, 0, pgmHt + pvwHt / 2, pvwWd / 2, pvwHt / 2);
                                drawFrame(2, pvwWd / 2, pgmHt + pvwHt / 2, pvwWd / 2, pvwHt / 2);
                                break;
                            default:
                                break;
                        }
                        // The program frame is drawn after the previews.
                        drawFrame(4, 0, 0, pgmWd, pgmHt);
                    } else {
                        drawFrame(0, pgmWd, 0, pvwWd, pvwHt);
                        drawFrame(1, pgmWd, pvwHt, pvwWd, pvwHt);
                        drawFrame(2, pgmWd, pvwHt * 2, pvwWd,pvwHt);
                        drawFrame(3, pgmWd, pvwHt * 3, pvwWd, pvwHt);
                        drawFrame(4, 0, 0, pgmWd + 2, pgmHt);
                    }

                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception ignored) {}
            }
        }).start();
    }

    /**
     * Reports the overlay's own open flag, not any input's state; see isSourceOpen(int) for
     * inputs.
     */
    public boolean isSourceOpen() {
        return isOpen;
    }

    /**
     * Unregisters before releasing so no more messages arrive. The surface is nulled so later
     * draw() calls throw into their catch rather than use a released surface. Then the texture is
     * released through the superclass.
     */
    public void release() {
        isOpen = false;
        eventBus.unregister(this);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        releaseSurfaceTexture();
    }

    /**
     * Open state is read from the highlight flags. The camera is open if either open button, front
     * or back, is highlighted; players and CG use slot 0; the program uses slot 3, set by RECORD
     * START. Any other index returns false.
     */
    private boolean isSourceOpen(int src) {
        switch (src) {
            case 0:
                return highlight[0][1]
                        || highlight[0][0];
            case 1:
                return highlight[1][0];
            case 2:
                return highlight[2][0];
            case 3:
                return highlight[3][0];
            case 4:
                return highlight[4][3];
            default:
                return false;
        }
    }

    /**
     * Maps the layout into touch coordinates as buffer × scale plus the offsets, then takes the
     * control sub-areas from each frame with the Utils edge helpers. Example: tablet, pvwWd 384,
     * scale 0.5, hOffset 100 gives pgmRect.left = 4 × 384 × 0.5 + 100 = 868. For an unknown layout
     * it returns at the first check.
     */
    public void calcTouchRect(float scale,
                              float hOffset,
                              float vOffset) {
        this.scale = scale;
        this.hOffset = hOffset;
        this.vOffset = vOffset;

        if (layout == Preferences.TABLET) {
            pgmRect = new RectF(
                    4 * pvwWd * scale,
                    0 * scale,
                    (4 * pvwWd + pgmWd) * scale,
                    pgmHt * scale);
        } else if (layout == Preferences.PHONE) {
            pgmRect = new RectF(
                    0 * scale,
                    0 * scale,
                    pgmWd * scale,
                    pgmHt * scale);
        } else if (layout == Preferences.REMOTE_SERVER) {
            pgmRect = new RectF(
                    0 * scale,
                    0 * scale,
                    pgmWd * scale,
                    pgmHt * scale);
        } else {
            return;
        }
        pgmRect.offset(hOffset, vOffset);
        pgmRecRect = Utils.northEastEdgeRect(pgmRect);
        pgmSnapRect = Utils.southEastEdgeRect(pgmRect);
        aux1PreListenRect = Utils.northNorthEastRect(pgmRect);

        if (layout == Preferences.TABLET) {
            cam1Rect = new RectF(
                    0 * scale,
                    0 * scale,
                    pvwWd * scale,
                    pvwHt * scale);
        } else if (layout == Preferences.PHONE) {
            // In the phone layout all four preview rectangles cover the same bottom half; the
            // getters narrow them to quadrants in multiview.
            cam1Rect = new RectF(
                    0 * scale,
                    pgmHt * scale,
                    pvwWd * scale,
                    (pgmHt + pvwHt) * scale
            );
        } else if (layout == Preferences.REMOTE_SERVER) {
            cam1Rect = new RectF(
                    pgmWd * scale,
                    0f,
                    (pgmWd + pvwWd) * scale,
                    pvwHt * scale);
        } else {
            return;
        }
        cam1Rect.offset(hOffset, vOffset);
        cam1FrontOpenRect = Utils.northWestEdgeRect(cam1Rect);
        cam1BackOpenRect = Utils.westEdgeRect(cam1Rect);
        cam1CloseRect = Utils.southWestEdgeRect(cam1Rect);
        cam1TakeRect = Utils.centerRect(cam1Rect);
        cam1AudioLevelRect = faderRect(cam1Rect);
        cam1OptionsRect = Utils.southSouthEastEdgeRect(cam1Rect);
        cam1TakeOptionsRect = Utils.southSouthWestEdgeRect(cam1Rect);
        cam1PrelistenRect = Utils.northNorthEastRect(cam1Rect);

        if (layout == Preferences.TABLET) {
            mp1Rect = new RectF(
                    1 * pvwWd * scale,
                    0 * scale,
                    2 * pvwWd * scale,
                    pvwHt * scale);
        } else if (layout == Preferences.PHONE) {
            mp1Rect = new RectF(
                    0 * scale,
                    pgmHt * scale,
                    pvwWd * scale,
                    (pgmHt + pvwHt) * scale);
        } else if (layout == Preferences.REMOTE_SERVER) {
            mp1Rect = new RectF(
                    pgmWd * scale,
                    pvwHt * scale,
                    (pgmWd + pvwWd) * scale,
                    pvwHt * 2 * scale);
        } else {
            return;
        }
        mp1Rect.offset(hOffset, vOffset);
        mp1OpenRect = Utils.northWestEdgeRect(mp1Rect);
        mp1PlayRect = Utils.westEdgeRect(mp1Rect);
        mp1CloseRect = Utils.southWestEdgeRect(mp1Rect);
        mp1TakeRect = Utils.centerRect(mp1Rect);
        mp1AudioLevelRect = faderRect(mp1Rect);
        mp1OptionsRect = Utils.southSouthEastEdgeRect(mp1Rect);
        mp1TakeOptionsRect = Utils.southSouthWestEdgeRect(mp1Rect);
        mp1PrelistenRect = Utils.northNorthEastRect(mp1Rect);

        if (layout == Preferences.TABLET) {
            mp2Rect = new RectF(
                    2 * pvwWd * scale,
                    0 * scale,
                    3 * pvwWd * scale,
                    pvwHt * scale);
        } else if (layout == Preferences.PHONE) {
            mp2Rect = new RectF(
                    0 * scale,
                    pgmHt * scale,
                    pvwWd * scale,
                    (pgmHt + pvwHt) * scale);
        } else if (layout == Preferences.REMOTE_SERVER) {
            mp2Rect = new RectF(
                    pgmWd * scale,
                    pvwHt * 2 * scale,
                    (pgmWd + pvwWd) * scale,
                    pvwHt * 3 * scale);
        } else {
            return;
        }
        mp2Rect.offset(hOffset, vOffset);
        mp2OpenRect = Utils.northWestEdgeRect(mp2Rect);
        mp2PlayRect = Utils.westEdgeRect(mp2Rect);
        mp2CloseRect = Utils.southWestEdgeRect(mp2Rect);
        mp2TakeRect = Utils.centerRect(mp2Rect);
        mp2AudioLevelRect = faderRect(mp2Rect);
        mp2OptionsRect = Utils.southSouthEastEdgeRect(mp2Rect);
        mp2TakeOptionsRect = Utils.southSouthWestEdgeRect(mp2Rect);
        mp2PrelistenRect = Utils.northNorthEastRect(mp2Rect);

        if (layout == Preferences.TABLET) {
            cg1Rect = new RectF(
                    3 * pvwWd * scale,
                    0 * scale,
                    4 * pvwWd * scale,
                    pvwHt * scale);
        } else if (layout == Preferences.PHONE) {
            cg1Rect = new RectF(
                    0 * scale,
                    pgmHt * scale,
                    pvwWd * scale,
                    (pgmHt + pvwHt) * scale);
        } else if (layout == Preferences.REMOTE_SERVER) {
            cg1Rect = new RectF(
                    pgmWd * scale,
                    pvwHt * 3 * scale,
                    (pgmWd + pvwWd) * scale,
                    pvwHt * 4 * scale);
        } else {
            return;
        }
        cg1Rect.offset(hOffset, vOffset);
        cg1OpenRect = Utils.northWestEdgeRect(cg1Rect);
        cg1SuperRect = Utils.westEdgeRect(cg1Rect);
        cg1CloseRect = Utils.southWestEdgeRect(cg1Rect);
        cg1NextRect = Utils.northEastEdgeRect(cg1Rect);
        cg1PrevRect = Utils.southEastEdgeRect(cg1Rect);
        cg1TakeRect = Utils.centerRect(cg1Rect);
        cg1TakeOptionsRect = Utils.southSouthWestEdgeRect(cg1Rect);
    }

    /**
     * getTextBounds gives bounds relative to the baseline. Shifting by cx - centerX centres the
     * box on cx with baseline py, which matches the CENTER-aligned paints these calls pass. The
     * backing box is grown by 3 units scaled by 1/scale. Returns the text height.
     */
    private int drawFramedText(String str,
                                      Canvas canvas,
                                      int cx, int py,
                                      Paint textPaint,
                                      Paint rectPaint) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(str, 0, str.length(), bounds);
        bounds.offset(cx - bounds.centerX(), py);
        canvas.drawRect(Utils.growRect(bounds, Utils.scaleInt(3, 1f / scale)), rectPaint);
        canvas.drawText(str, cx, py, textPaint);
        return bounds.height();
    }

    /**
     * A strip at the rectangle's right edge whose width is a quarter of its height. Example:
     * 480×270 gives a strip 67.5 wide.
     */
    private RectF faderRect(RectF r) {
        return new RectF(r.right - r.height() / 4, r.top, r.right, r.bottom);
    }

    /**
     * In phone multiview, cam1Rect spans the whole preview half, so the camera's area is its
     * north-west quadrant, matching where draw() places the camera. The other getters below follow
     * the same rule with their own quadrants.
     */
    public RectF getCam1Rect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return cam1Rect;
        else
            return Utils.northWestRect(cam1Rect);
    }

    public RectF getCam1TakeRect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return cam1TakeRect;
        else
            return Utils.centerRect(Utils.northWestRect(cam1Rect));
    }

    public RectF getMp1Rect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return mp1Rect;
        else
            return Utils.southWestRect(mp1Rect);
    }

    public RectF getMp1TakeRect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return mp1TakeRect;
        else
            return Utils.centerRect(Utils.southWestRect(mp1Rect));
    }

    public RectF getMp2Rect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return mp2Rect;
        else
            return Utils.southEastRect(mp2Rect);
    }

    public RectF getMp2TakeRect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return mp2TakeRect;
        else
            return Utils.centerRect(Utils.southEastRect(mp2Rect));
    }

    /**
     * In multiview the CG super area is the west edge of the north-east quadrant, where initFrame
     * put cgMultiViewSuperButton.
     */
    public RectF getCg1SuperRect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return cg1SuperRect;
        else
            return Utils.westEdgeRect(Utils.northEastRect(cg1Rect));
    }

    public RectF getCg1Rect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return cg1Rect;
        else
            return Utils.northEastRect(cg1Rect);
    }

    public RectF getCg1TakeRect() {
        if (layout == Preferences.TABLET
                || layout == Preferences.REMOTE_SERVER
                || (layout == Preferences.PHONE && previewSource != Msg.MULTIVIEW))
            return cg1TakeRect;
        else
            return Utils.centerRect(Utils.northEastRect(cg1Rect));
    }

    public RectF getPgmRect() {
        return pgmRect;
    }

    /**
     * Glyph baselines and button ovals used only when drawing phone multiview. Unlike the touch
     * rectangles below, these are in buffer coordinates.
     */
    private Point camMultiViewTakeIcon;
    private Point mp1MultiViewTakeIcon;
    private Point mp2MultiViewTakeIcon;
    private Point cgMultiViewSuperIcon;
    private Point cgMultiViewTakeIcon;

    public RectF camMultiViewTakeButton;
    public RectF mp1MultiViewTakeButton;
    public RectF mp2MultiViewTakeButton;
    public RectF cgMultiViewSuperButton;
    public RectF cgMultiViewTakeButton;

    /**
     * Touch areas in screen coordinates, set by calcTouchRect; they remain null until it runs with
     * a known layout.
     */
    public RectF aux1PreListenRect;
    public RectF cam1AudioLevelRect;
    public RectF cam1CloseRect;
    public RectF cam1BackOpenRect;
    public RectF cam1FrontOpenRect;
    public RectF cam1OptionsRect;
    public RectF cam1PrelistenRect;
    public RectF cam1Rect;
    public RectF cam1TakeOptionsRect;
    public RectF cam1TakeRect;

    public RectF mp1AudioLevelRect;
    public RectF mp1CloseRect;
    public RectF mp1OpenRect;
    public RectF mp1OptionsRect;
    public RectF mp1PlayRect;
    public RectF mp1PrelistenRect;
    public RectF mp1Rect;
    public RectF mp1TakeOptionsRect;
    public RectF mp1TakeRect;

    public RectF mp2AudioLevelRect;
    public RectF mp2CloseRect;
    public RectF mp2OpenRect;
    public RectF mp2OptionsRect;
    public RectF mp2PlayRect;
    public RectF mp2PrelistenRect;
    public RectF mp2Rect;
    public RectF mp2TakeOptionsRect;
    public RectF mp2TakeRect;

    public RectF cg1CloseRect;
    public RectF cg1NextRect;
    public RectF cg1OpenRect;
    public RectF cg1PrevRect;
    public RectF cg1Rect;
    public RectF cg1SuperRect;
    public RectF cg1TakeRect;
    public RectF cg1TakeOptionsRect;

    /**
     * Inverse of the thumb placement: top or above gives 127, bottom or below gives 0, linear in
     * between. Example: top 100, bottom 354, y 227 gives fraction 0.5, so 127 - round(63.5) = 127
     * - 64 = 63.
     */
    public int faderToLevel(RectF rect, float y) {
        if (y <= rect.top)
            return 127;
        else if (y >= rect.bottom)
            return 0;
        else
            return 127 - Math.round(((y - rect.top) / (rect.bottom - rect.top)) * 127f);
    }

    /**
     * Stacks labels upward from levelY, one box height apart. For camera and players it draws the
     * level label first, unless the audio mode is neither 0 nor 1, then the audio mode, then the
     * video mode on top; CG gets only the video mode. Example: audio mode 0, level 100 and video
     * mode 0 give "L:100", "AF", "VC" from bottom to top.
     */
    private void drawTakeOptions(int ams_input, RectF frame) {
        float x = (frame.centerX() - hOffset) / scale;
        float y = levelY[ams_input];
        int boxheight = Utils.getTextHeight("Tj", textPaint2,1.1f);

        String vt = "VN";
        if (take_video_mode[ams_input] == 0) vt = "VC";
        else if (take_video_mode[ams_input] == 1) vt = "VM";

        String at = "AN";
        if (take_audio_mode[ams_input] == 0) at = "AF";
        else if (take_audio_mode[ams_input] == 1) at = "AM";

        String al = "L:" + String.format("%02d", take_audio_level[ams_input]);

        if (ams_input < 3) {
            if (!at.equals("AN")) {
                drawFramedText(al, canvas, (int) x, (int) y, textPaint2, linePaint2);
                y = y - boxheight;
            }

            drawFramedText(at, canvas, (int) x, (int) y, textPaint2, linePaint2);
            y = y - boxheight;
        }
        drawFramedText(vt, canvas, (int) x, (int) y, textPaint2, linePaint2);
    }

    /**
     * Draws zoom, white-balance and exposure labels from the bottom up, skipping any that are -1
     * or outside 0/1. Example: zoom 5 shows "Z:05".
     */
    private void drawCameraOptions(int ams_input, RectF frame) {
        float x = (frame.centerX() - hOffset) / scale;
        float y = levelY[ams_input];
        int boxheight = Utils.getTextHeight("Tj", textPaint2,1.1f);

        String lr = null;
        if (autoWhiteBalanceLock == 0)
            lr = "AWB";
        else if (autoWhiteBalanceLock == 1)
            lr = "AWBL";
        String ae = null;
        if (autoExposureLock == 0)
            ae = "AE";
        else if (autoExposureLock == 1)
            ae = "AEL";
        String zp = null;
        if (zoomPosition != -1)
            zp = "Z:" + String.format("%02d", zoomPosition);

        if (zp != null) {
            drawFramedText(zp, canvas, (int) x, (int) y, textPaint2, linePaint2);
            y = y - boxheight;
        }
        if (lr != null) {
            drawFramedText(lr, canvas, (int) x, (int) y, textPaint2, linePaint2);
            y = y - boxheight;
        }
        if (ae != null)
            drawFramedText(ae, canvas, (int) x, (int) y, textPaint2, linePaint2);
    }

    /**
     * Only one loop label is drawn per player, so nothing is stacked; a status of -1 after CLOSE
     * hides it.
     */
    private void drawPlayerOptions(int ams_input, RectF frame) {
        float x = (frame.centerX() - hOffset) / scale;
        float y = levelY[ams_input];
        Utils.getTextHeight("Tj", textPaint2,1.1f);

        if (ams_input == 1) {
            String lp = null;
            if (mp1LoopStatus == 0)
                lp = "Loop:off";
            else if (mp1LoopStatus == 1)
                lp = "Loop:on";
            if (lp != null) {
                drawFramedText(lp, canvas, (int) x, (int) y, textPaint2, linePaint2);
            }
        } else if (ams_input == 2) {
            String lp = null;
            if (mp2LoopStatus == 0)
                lp = "Loop:off";
            else if (mp2LoopStatus == 1)
                lp = "Loop:on";
            if (lp != null) {
                drawFramedText(lp, canvas, (int) x, (int) y, textPaint2, linePaint2);
            }
        }
    }

    /**
     * Only updates fields and does not redraw; changes appear on the next draw() call. Guava calls
     * it on the thread that posts the event, while draw() reads the same fields on its own thread.
     */
    @Subscribe
    public void onMessage(Msg msg) {
        switch (msg.device()) {
            case Msg.RECORD:
                // Recording start and stop set highlight[4][3], which isSourceOpen(4) reads as the
                // program's open state.
                if (msg.item() == Msg.START) {
                    highlight[4][3] = true;
                } else if (msg.item() == Msg.STOP) {
                    highlight[4][3] = false;
                } else if (msg.item() == Msg.POSITION) {
                    position[4] = msg.lValue();
                }
                break;
            case Msg.MP1:
                if (msg.item() == Msg.DURATION) {
                    duration[1] = msg.lValue();
                } else if (msg.item() == Msg.LEVEL) {
                    level[1] = (int) msg.lValue();
                } else if (msg.item() == Msg.MONITOR) {
                    highlight[1][7] = (msg.lValue() > 0);
                } else if (msg.item() == Msg.POSITION) {
                    position[1] = msg.lValue();
                } else if (msg.item() == Msg.PREVIEW) {
                    previewSource = Msg.MP1;
                } else if (msg.item() == Msg.OPEN) {
                    level[1] = 0;
                    mp1LoopStatus = 0;
                    highlight[1][0] = true;
                } else if (msg.item() == Msg.CLOSE) {
                    highlight[1][0] = false;
                    highlight[1][1] = false;
                    level[1] = 0;
                    mp1LoopStatus = -1;
                } else if (msg.item() == Msg.STOP) {
                    highlight[1][1] = false;
                } else if (msg.item() == Msg.PLAY) {
                    highlight[1][1] = true;
                } else if (msg.item() == Msg.LOOP) {
                    mp1LoopStatus = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_VIDEO_MODE) {
                    take_video_mode[1] = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_AUDIO_MODE) {
                    take_audio_mode[1] = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_AUDIO_LEVEL) {
                    take_audio_level[1] = (int) msg.lValue();
                }
                break;
            case Msg.MP2:
                if (msg.item() == Msg.DURATION) {
                    duration[2] = msg.lValue();
                } else if (msg.item() == Msg.LEVEL) {
                    level[2] = (int) msg.lValue();
                } else if (msg.item() == Msg.MONITOR) {
                    highlight[2][7] = (msg.lValue() > 0);
                } else if (msg.item() == Msg.POSITION) {
                    position[2] = msg.lValue();
                } else if (msg.item() == Msg.PREVIEW) {
                    previewSource = Msg.MP2;
                } else if (msg.item() == Msg.OPEN) {
                    level[2] = 0;
                    mp2LoopStatus = 0;
                    highlight[2][0] = true;
                } else if (msg.item() == Msg.CLOSE) {
                    highlight[2][0] = false;
                    highlight[2][1] = false;
                    level[2] = 0;
                    mp2LoopStatus = -1;
                } else if (msg.item() == Msg.STOP) {
                    highlight[2][1] = false;
                } else if (msg.item() == Msg.PLAY) {
                    highlight[2][1] = true;
                } else if (msg.item() == Msg.LOOP) {
                    mp2LoopStatus = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_VIDEO_MODE) {
                    take_video_mode[2] = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_AUDIO_MODE) {
                    take_audio_mode[2] = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_AUDIO_LEVEL) {
                    take_audio_level[2] = (int) msg.lValue();
                }
                break;
            case Msg.CAM:
                if (msg.item() == Msg.PREVIEW) {
                    previewSource = Msg.CAM;
                } else if (msg.item() == Msg.ZOOM) {
                    zoomPosition = (int) msg.lValue();
                } else if (msg.item() == Msg.AE) {
                    autoExposureLock = (int) msg.lValue();
                } else if (msg.item() == Msg.AWB) {
                    autoWhiteBalanceLock = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_VIDEO_MODE) {
                    take_video_mode[0] = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_AUDIO_MODE) {
                    take_audio_mode[0] = (int) msg.lValue();
                } else if (msg.item() == Msg.TAKE_AUDIO_LEVEL) {
                    take_audio_level[0] = (int) msg.lValue();
                }
                break;
            // Front and back camera messages first clear camera slots 0–2, so at most one of the
            // two open buttons stays highlighted: OPEN sets slot 0 for front or slot 1 for back.
            // CLOSE leaves both clear and resets zoom, AWB and AE to -1, which hides their labels.
            case Msg.FRONT_CAM:
                highlight[0][0] = false;
                highlight[0][1] = false;
                highlight[0][2] = false;
                if (msg.item() == Msg.OPEN) {
                    highlight[0][0] = true;
                } else if (msg.item() == Msg.CLOSE) {
                    zoomPosition = -1;
                    autoWhiteBalanceLock = -1;
                    autoExposureLock = -1;
                }
                break;
            case Msg.BACK_CAM:
                highlight[0][0] = false;
                highlight[0][1] = false;
                highlight[0][2] = false;
                if (msg.item() == Msg.OPEN) {
                    highlight[0][1] = true;
                } else if (msg.item() == Msg.CLOSE) {
                    zoomPosition = -1;
                    autoWhiteBalanceLock = -1;
                    autoExposureLock = -1;
                }
                break;
            case Msg.CG:
                if (msg.item() == Msg.OPEN) {
                    highlight[3][0] = true;
                } else if (msg.item() == Msg.CLOSE) {
                    highlight[3][0] = false;
                    highlight[3][1] = false;
                    highlight[3][2] = false;
                } else if (msg.item() == Msg.ALPHA) {
                    // A positive alpha lights CG slot 1, the super button, both in the full frame
                    // and in multiview.
                    highlight[3][1] = (msg.lValue() > 0);
                } else if (msg.item() == Msg.POSITION) {
                    position[3] = msg.lValue();
                } else if (msg.item() == Msg.DURATION) {
                    duration[3] = msg.lValue();
                } else if (msg.item() == Msg.PREVIEW) {
                    previewSource = Msg.CG;
                } else if (msg.item() == Msg.TAKE_VIDEO_MODE) {
                    take_video_mode[3] = (int) msg.lValue();
                }
                break;
            case Msg.MIC:
                // Microphone level and monitor drive the camera frame's fader and slot-7 button.
                if (msg.item() == Msg.LEVEL) {
                    level[0] = (int) msg.lValue();
                } else if (msg.item() == Msg.MONITOR) {
                    highlight[0][7] = (msg.lValue() > 0);
                }
                break;
            case Msg.MULTIVIEW:
                if (msg.item() == Msg.PREVIEW) {
                    previewSource = Msg.MULTIVIEW;
                }
                break;
            case Msg.AUX1:
                if (msg.item() == Msg.MONITOR) {
                    // AUX1 monitor lights the program's slot-7 button.
                    highlight[4][7] = (msg.lValue() > 0);
                }
                break;
            default:
                break;
        }
    }
}
