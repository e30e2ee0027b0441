/*
 * Draws a graphics overlay (a PDF page, an XML-described layout, or a PNG, JPG or WEBP image) into
 * a Surface over the SurfaceTexture it inherits, sized width by height. Event-bus messages go to
 * one background HandlerThread, which opens files by extension, turns PDF pages, closes, or starts
 * the players and sets audio levels for an XML layout's fill regions on take. Every draw scales
 * the content to fit the target with its aspect ratio kept and centres it; XML opens also map
 * their fill rectangles the same way into the Source list that getSources copies out. Take options
 * are restored after each successful open when persistence is on. release ends the bus
 * registration, thread and surface.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class CharacterGeneratorPlane extends OESTexture {
    private final static String TAG = CharacterGeneratorPlane.class.getSimpleName();
    private final static boolean VERBOSE = false;

    private final EventBus eventBus;
    private final int width;
    private final int height;
    private final Context context;
    /**
     * Resolves graphic names from OPEN messages into file paths.
     */
    private final Files files;

    private final HandlerThread backgroundThread;
    /**
     * Runs every message-driven open, draw and close in arrival order, so they never overlap one
     * another.
     */
    private final Handler backgroundHandler;

    private boolean isOpen = false;
    private final Paint bitmapPaint = new Paint();

    private PdfRenderer pdfRenderer = null;
    private PdfRenderer.Page pdfPage = null;
    /**
     * Zero-based index of the PDF page shown; position() reports it one-based.
     */
    private int page_num;
    private int page_qty;

    private final Preferences preferences;
    private final TakeOptions takeOptions;

    private final Contents contents = new Contents();
    /**
     * Selects whether TAKE and KEY messages act on the XML contents; only openXml sets it and
     * close clears it.
     */
    private boolean isXml = false;

    /**
     * Fill regions in target pixels, rebuilt on every open.
     */
    private final List<Source> sources = new ArrayList<>();

    private Surface surface;

    public CharacterGeneratorPlane(Context context, Files files, EventBus eventBus, int width, int height) {
        this.context = context;
        this.files = files;
        this.eventBus = eventBus;
        this.width = width;
        this.height = height;

        // The thread and handler must exist before eventBus.register, since rxMessage posts to the
        // handler as soon as messages arrive.
        backgroundThread = new HandlerThread("CharacterGeneratorBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        preferences = new Preferences(context);

        takeOptions = new TakeOptions(context, eventBus, Msg.CG);

        eventBus.register(this);

        try {
            // textureUpdated and surfaceTexture belong to OESTexture. The buffer size makes each
            // lockCanvas return a width by height canvas, matching the target rect used when
            // drawing. If this fails, surface stays null and later draws throw inside their own
            // catch blocks.
            textureUpdated = false;
            surfaceTexture = createSurfaceTexture();
            surfaceTexture.setDefaultBufferSize(width, height);
            surface = new Surface(surfaceTexture);
        } catch (Exception ignored) {
        }
    }

    /**
     * An absent file returns at once and leaves the current content on screen. Otherwise the
     * previous content is closed and sources are cleared, because a PDF has no fill regions. A
     * requested page outside the document falls back to the first: page 7 of a 5-page file, or -1,
     * shows index 0. The range check runs before the cast to int.
     */
    private void openPdf(String filename, long page) {
        if (!(new File(filename).exists()))
            return;

        if(isOpen)
            close();

        buildSourceList(null);

        ParcelFileDescriptor descriptor = null;
        try {
            // PdfRenderer takes ownership of the descriptor and closes it when the renderer is
            // closed. A file it cannot read leaves the descriptor to be closed below.
            descriptor = ParcelFileDescriptor.open(new File(filename), ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(descriptor);
            page_qty = pdfRenderer.getPageCount();

            if (page >= page_qty || page < 0)
                page_num = 0;
            else
                page_num = (int) page;

            drawPdf(page_num);
            isOpen = true;

            // Persisted take options override whatever the dialog last held.
            if(preferences.persistentTakeOptions())
                restoreState();
        } catch (Exception ignored) {
            if (pdfRenderer == null)
                IOUtils.closeQuietly(descriptor);
        }
    }

    /**
     * Replaces text by content name from values, but only when the map is non-empty. With {title:
     * "A"}, the content named title shows "A", a hideIfBlank content with no entry is blanked, and
     * every other content keeps its file text. The fill regions are then rebuilt, cameras and
     * players are opened, and the layout is drawn.
     */
    private void openXml(String filename, Map<String, String> values) {
        Log.i(TAG,"open");

        if (!(new File(filename).exists()))
            return;

        if(isOpen())
            close();

        try {
            contents.open(filename);
            // Set before the loops below, because close() reset it.
            isXml = true;;

            if (values != null && values.size()>0) {
                for(int i = 0; i<contents.size(); i++) {
                    Content content = contents.get(i);
                    String value = values.get(content.getName());

                    if (value!=null)
                        content.setText(value);
                    else if (content.getHideIfBlank())
                        content.setText("");
                }
            }

            buildSourceList(contents);

            ((MainActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < contents.size(); i++) {
                        Content content = contents.get(i);

                        switch(content.getFillMode()) {
                            case Content.FILL_CAM:
                                switch (content.getCameraOptions()) {
                                    case Content.CAMERA_FRONT:
                                        eventBus.post(new Msg(getClass().getName(), Msg.FRONT_CAM, Msg.OPEN));
                                        break;
                                    case Content.CAMERA_BACK:
                                        eventBus.post(new Msg(getClass().getName(), Msg.BACK_CAM, Msg.OPEN));
                                        break;
                                }
                                break;
                            case Content.FILL_MP1:
                                // The content text names the media; getBaseName strips directory
                                // and extension, turning "/media/clip.mp4" into "clip", and
                                // returns null for a null path, which skips the open.
                                String filename = NsdHelper.predictFilename(context, content.getText());
                                String basename = FilenameUtils.getBaseName(filename);
                                if (basename != null) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.OPEN, basename));
                                    // A loop request is posted only after its OPEN, so the player
                                    // already has the clip.
                                    if (content.getLoop())
                                        eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.LOOP, 1L));
                                }
                                break;
                            case Content.FILL_MP2:
                                filename = NsdHelper.predictFilename(context, content.getText());
                                basename = FilenameUtils.getBaseName(filename);
                                if (basename != null) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.OPEN, basename));
                                    if (content.getLoop())
                                        eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.LOOP, 1L));
                                }
                                break;
                        }
                    }
                }
            });

            drawXml();
            isOpen = true;
            if(preferences.persistentTakeOptions())
                restoreState();
        } catch (Exception ignored) {
        }
    }

    /**
     * adjusts the location of the 'rectToAdjust' such that content of 'sourceRect' is centered within the target
     * @param sourceRect - size of the canvas used to construct the rectangles
     * @param targetRect - target canvas size
     * @param rectToAdjust - rectangle to rescale so that it occupies the same screen area on the target canvas as it did on the source canvas
     */
    private Rect aspectRatioAdjust(
            Rect sourceRect,
            Rect targetRect,
            Rect rectToAdjust) {

        // Each edge goes through Utils.scaleInt with one uniform scale, and the result is then
        // shifted to centre. With source 1000x1000 and target 1920x1080, the target ratio 1.78
        // exceeds 1, so the second branch uses heightScale 1.08, adjustedWidth is 1080, and the
        // rect moves right by (1920-1080)/2 = 420. The argument rect is copied, not modified.
        Rect adjustedRect = new Rect(rectToAdjust);
        float targetAspectRatio = (float)targetRect.width()/targetRect.height();
        float sourceAspectRatio = (float)sourceRect.width()/sourceRect.height();
        float widthScale = (float)targetRect.width()/sourceRect.width();
        float heightScale = (float)targetRect.height()/sourceRect.height();

        // Fitting by width leaves equal bands above and below; the next branch leaves them left
        // and right instead.
        if (targetAspectRatio < sourceAspectRatio) {    // source wider than target
            float adjustedHeight = widthScale * sourceRect.height();
            adjustedRect.left = Utils.scaleInt(adjustedRect.left, widthScale);
            adjustedRect.top = Utils.scaleInt(adjustedRect.top, widthScale);
            adjustedRect.right = Utils.scaleInt(adjustedRect.right, widthScale);
            adjustedRect.bottom = Utils.scaleInt(adjustedRect.bottom, widthScale);
            adjustedRect.offset(0,(int)((targetRect.height() - adjustedHeight) / 2.0f));
        } else if (targetAspectRatio > sourceAspectRatio) {         // source taller than target
            float adjustedWidth = heightScale * sourceRect.width();
            adjustedRect.left = Utils.scaleInt(adjustedRect.left, heightScale);
            adjustedRect.top = Utils.scaleInt(adjustedRect.top, heightScale);
            adjustedRect.right = Utils.scaleInt(adjustedRect.right, heightScale);
            adjustedRect.bottom = Utils.scaleInt(adjustedRect.bottom, heightScale);
            adjustedRect.offset((int)((targetRect.width()-adjustedWidth) / 2.0f), 0);
        } else {     // aspect ratios match, scale only
            adjustedRect.left = Utils.scaleInt(adjustedRect.left, widthScale);
            adjustedRect.top = Utils.scaleInt(adjustedRect.top, widthScale);
            adjustedRect.right = Utils.scaleInt(adjustedRect.right, widthScale);
            adjustedRect.bottom = Utils.scaleInt(adjustedRect.bottom, widthScale);
        }
        return adjustedRect;
    }

    /**
     * Modifies transform matrix for canvas so anything drawn on the target canvas will appear in context (ie. align and scale) with the source
     * @param canvas a canvas where subsequent calls to canvas.draw.. should apply the transforms we want
     * @param sourceRect the rect associated with the original drawing (size of the canvas used)
     * @param targetRect the rect associated with the current drawing target
     */
    private void aspectRatioAdjust(
            Canvas canvas,
            Rect sourceRect,
            Rect targetRect) {

        // With source 1000x500 and target 1920x1080, 1.78 < 2 selects the first branch: widthScale
        // 1.92, adjustedHeight 960, translate down 60, then scale 1.92.
        float targetAspectRatio = (float)targetRect.width()/targetRect.height();
        float sourceAspectRatio = (float)sourceRect.width()/sourceRect.height();
        float widthScale = (float)targetRect.width()/sourceRect.width();
        float heightScale = (float)targetRect.height()/sourceRect.height();

        if (targetAspectRatio < sourceAspectRatio) {    // source wider than target
            float adjustedHeight = widthScale * sourceRect.height();
            // Translating before scaling keeps the offset in target pixels; done the other way
            // round, the 60 would itself be multiplied by the scale.
            canvas.translate(0,(targetRect.height() - adjustedHeight) / 2.0f);
            canvas.scale(widthScale, widthScale);
        } else if (targetAspectRatio > sourceAspectRatio) {
            float adjustedWidth = heightScale * sourceRect.width();
            canvas.translate((targetRect.width()-adjustedWidth) / 2.0f, 0);
            canvas.scale(heightScale, heightScale);
        } else {     // aspect ratios match, scale only
            canvas.scale(widthScale, widthScale);
        }
    }

    /**
     * Used for PNG, JPG and WEBP files alike. The bitmap is drawn at the origin in its own pixel
     * coordinates, and the canvas transform fits and centres it. If decodeFile cannot read the
     * file it returns null, the draw throws, and the catch leaves isOpen false.
     */
    private void openPng(String filename) {
        if (!(new File(filename).exists()))
            return;

        if(isOpen())
            close();

        buildSourceList(null);

        try {
            Bitmap bitmap = BitmapFactory.decodeFile(filename);
            Canvas canvas = surface.lockCanvas(null);
            // Clearing to transparent rather than painting a colour lets whatever lies under the
            // overlay show through the margins.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            aspectRatioAdjust(canvas, new Rect(0,0,bitmap.getWidth(), bitmap.getHeight()), new Rect(0,0,width, height ));
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            surface.unlockCanvasAndPost(canvas);

            isOpen = true;

            if(preferences.persistentTakeOptions())
                restoreState();
        } catch (Exception ignored) {
        }
    }

    /**
     * Renders the given pdf page onto the surface
     */
    private synchronized void drawPdf(int index) {
        try {
            // PdfRenderer allows only one open page at a time, so the previous page must be closed
            // before openPage.
            if (pdfPage != null) {
                pdfPage.close();
            }

            pdfPage = pdfRenderer.openPage(index);

            // The page width and height are in PDF points, so the bitmap has one pixel per point
            // and the canvas transform does the real scaling.
            Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth(), pdfPage.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(255);

            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            aspectRatioAdjust(canvas,new Rect(0,0,bitmap.getWidth(), bitmap.getHeight()), new Rect(0,0,width, height ));
            canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
            surface.unlockCanvasAndPost(canvas);

        } catch (Exception ignored) {}
    }

    /**
     * Contents are drawn from the last index to the first, so index 0 ends up on top;
     * buildSourceList walks them in the same order.
     */
    private synchronized void drawXml() {
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
            aspectRatioAdjust(canvas, new Rect(0,0,contents.width(), contents.height()), new Rect(0,0,width, height ));
            for(int i = contents.size()-1; i>=0; i--) {
                Content content = contents.get(i);
                // Graphic files referenced by the layout are resolved against the graphics path
                // from preferences.
                content.draw(canvas, preferences.graphicsPath(), null);
            }
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception ignored) {}
    }

    /**
     * Shows the next pdf page, staying on the last page
     */
    private void next() {
        // Clamps at the last page: with 5 pages, page_num 4 stays 4 and the page is redrawn.
        if (pdfRenderer != null) {
            page_num++;
            if (page_num > page_qty - 1) page_num = page_qty - 1;
            drawPdf(page_num);
        }
    }

    /**
     * Shows the previous pdf page, staying on the first page
     */
    private void prev() {
        if (pdfRenderer != null) {
            page_num--;
            if (page_num < 0) page_num = 0;
            drawPdf(page_num);
        }
    }

    /**
     * position
     */
    public int position() {
        // Returns -1 when no PDF is open; page_num 0 reports 1.
        if (pdfRenderer == null)
            return -1;

        return page_num+1;
    }

    /**
     * duration
     */
    public long duration() {
        // Returns -1 when no PDF is open, so callers can tell a missing PDF from a page count.
        if (pdfRenderer == null)
            return -1;

        return page_qty;
    }

    /**
     * Saves the take options
     */
    private void saveState() {
        // apply() writes in the background; restoreState reads the same key.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("cg1VideoOptions", takeOptions.getVideoOptions());
        editor.apply();
    }

    /**
     * Restores the take options
     */
    private void restoreState() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 0 when the options were never saved.
        takeOptions.setVideoOptions(preferences.getInt("cg1VideoOptions", 0));
    }

    /**
     * close
     */
    private void close() {
        // Clearing the flags first means a TAKE that arrives later no longer acts on the old
        // contents.
        isOpen = false;
        isXml = false;

        // The page is closed before the renderer, because PdfRenderer.close throws while a page is
        // still open.
        if (pdfPage != null) {
            pdfPage.close();
            pdfPage = null;
        }

        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
    }

    /**
     * isOpen
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * getSources
     * @param sources
     */
    public void getSources(List<Source> sources) {
        // Fills the caller's list with the current entries instead of handing out the internal
        // list.
        sources.clear();
        sources.addAll(this.sources);
    }

    /**
     * buildSourceList
     * @param contents
     */
    public void buildSourceList(Contents contents) {
        // A null argument only empties the list, which is how the PDF and image openers drop the
        // fill regions of an earlier XML layout.
        sources.clear();
        if (contents != null) {

            Rect sourceRect = new Rect(0,0,contents.width(), contents.height());
            Rect targetRect = new Rect(0, 0, width, height);
            for (int i = contents.size() - 1; i >= 0; i--) {
                Content content = contents.get(i);
                // Only media and camera fills become sources; text and graphic contents are drawn
                // directly by drawXml.
                switch (content.getFillMode()) {
                    case Content.FILL_MP1:
                    case Content.FILL_MP2:
                    case Content.FILL_CAM:
                        Rect clipRect = new Rect(content.getRect());
                        // Positive borders shrink the region inward; zero or negative values are
                        // ignored. Rect (100,100,500,400) with left border 10 and bottom border 20
                        // becomes (110,100,500,380) before it is mapped to target pixels.
                        if (content.getLeftBorder() > 0)
                            clipRect.left = clipRect.left + content.getLeftBorder();
                        if (content.getRightBorder() > 0)
                            clipRect.right = clipRect.right - content.getRightBorder();
                        if (content.getTopBorder() > 0)
                            clipRect.top = clipRect.top + content.getTopBorder();
                        if (content.getBottomBorder() > 0)
                            clipRect.bottom = clipRect.bottom - content.getBottomBorder();

                        // Uses the same fit and centring as drawXml's canvas, so each source lines
                        // up with its drawn region.
                        clipRect = aspectRatioAdjust(sourceRect, targetRect, clipRect);

                        Source source = new Source();
                        source.setFill(content.getFillMode());
                        source.setRect(clipRect);
                        sources.add(source);
                        break;
                }
            }
        }
    }

    /**
     * After this call the object cannot open or draw again.
     */
    public void release() {
        // Leaves the bus; the open PDF is closed on the background thread after the work already
        // queued there, and then that thread ends.
        eventBus.unregister(this);
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                close();
            }
        });
        // quitSafely lets already queued tasks, including the close posted above, finish before
        // the looper stops.
        backgroundThread.quitSafely();

        if (surface != null) {
            surface.release();
            surface = null;
        }

        // Frees the texture held by OESTexture, after the Surface that wraps it.
        releaseSurfaceTexture();
    }

    /**
     * showTakeOptionsDialog
     */
    public void showTakeOptionsDialog() {
        takeOptions.show("CG take options", new TakeOptions.Callback() {
            @Override
            public void response(boolean result) {
                // A cancelled dialog, or persistence turned off, leaves the stored options
                // untouched.
                if (result)
                    if (preferences.persistentTakeOptions())
                        saveState();
            }
        });
    }

    /**
     * getTakeOptions
     */
    public TakeOptions getTakeOptions() {
        return takeOptions;
    }

    /**
     * eventBus message subscription
     */
    @Subscribe
    public void rxMessage(Msg msg) {
        // Messages whose module equals this class's name are ignored.
        if( msg.module() != null && msg.module().equals(getClass().getName()) )
            return;

        // File I/O, PDF rendering and canvas drawing all run on the background thread, never on
        // the poster's thread.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (msg.device() == Msg.CG) {
                    if (msg.item() == Msg.OPEN) {
                        String filename = files.predictGraphicFilename(msg.sValue());
                        if (filename != null) {
                            // Matching is a contains test on the lowercased name and runs in the
                            // order shown, so "Show.PDF" opens as a PDF, and a name holding both
                            // ".pdf" and ".xml" opens as a PDF.
                            if (filename.toLowerCase().contains(".pdf"))
                                openPdf(filename, msg.lValue());
                            else if (filename.toLowerCase().contains(".xml"))
                                openXml(filename, msg.getMap());
                            else if (filename.toLowerCase().contains(".png"))
                                openPng(filename);
                            else if (filename.toLowerCase().contains(".jpg"))
                                openPng(filename);
                            else if (filename.toLowerCase().contains(".webp"))
                                openPng(filename);
                        } else if (msg.lValue() >= 0 && msg.lValue() < page_qty) {
                            // load page on screen; position(), next and prev go on from it
                            page_num = (int) msg.lValue();
                            drawPdf(page_num);
                        }
                    } else if (msg.item() == Msg.NEXT)
                        next();
                    else if (msg.item() == Msg.PREV)
                        prev();
                    else if (msg.item() == Msg.CLOSE)
                        close();
                    else if (msg.item() == Msg.TAKE || msg.item() == Msg.KEY) {
                        // TAKE and KEY do nothing unless an XML layout is open. Each fill region
                        // starts its player and sets levels: AUDIO_MIX sets only that source's
                        // level, and AUDIO_TAKE first mutes the other two sources. For MP1 with
                        // AUDIO_TAKE, MIC and MP2 go to 0 and MP1 gets the content's level.
                        if (isXml) {
                            for(int i = 0; i<contents.size(); i++) {
                                Content content = contents.get(i);
                                switch(content.getFillMode()) {
                                    case Content.FILL_CAM:

                                        switch(content.getAudioOptions()) {

                                            case Content.AUDIO_MIX:
                                                eventBus.post(new Msg("fillCam", Msg.MIC, Msg.LEVEL, content.getAudioLevel()));
                                                break;
                                            case Content.AUDIO_TAKE:
                                                eventBus.post(new Msg("fillMp1", Msg.MP1, Msg.LEVEL, 0L));
                                                eventBus.post(new Msg("fillMp1", Msg.MP2, Msg.LEVEL, 0L));
                                                eventBus.post(new Msg("fillCam", Msg.MIC, Msg.LEVEL, content.getAudioLevel()));
                                                break;
                                        }
                                        break;
                                    case Content.FILL_MP1:
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                eventBus.post(new Msg("fillMp1", Msg.MP1, Msg.PLAY));
                                            }
                                        });
                                        switch(content.getAudioOptions()) {
                                            case Content.AUDIO_MIX:
                                                eventBus.post(new Msg("fillMp1", Msg.MP1, Msg.LEVEL, content.getAudioLevel()));
                                                break;
                                            case Content.AUDIO_TAKE:
                                                eventBus.post(new Msg("fillMp1", Msg.MIC, Msg.LEVEL, 0L));
                                                eventBus.post(new Msg("fillMp1", Msg.MP2, Msg.LEVEL, 0L));
                                                eventBus.post(new Msg("fillMp1", Msg.MP1, Msg.LEVEL, content.getAudioLevel()));
                                                break;
                                        }
                                        break;
                                    case Content.FILL_MP2:
                                        ((Activity) context).runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                eventBus.post(new Msg("fillMp2", Msg.MP2, Msg.PLAY));
                                            }
                                        });
                                        switch(content.getAudioOptions()) {
                                            case Content.AUDIO_MIX:
                                                eventBus.post(new Msg("fillMp2", Msg.MP2, Msg.LEVEL, content.getAudioLevel()));
                                                break;
                                            case Content.AUDIO_TAKE:
                                                eventBus.post(new Msg("fillMp1", Msg.MIC, Msg.LEVEL, 0L));
                                                eventBus.post(new Msg("fillMp1", Msg.MP1, Msg.LEVEL, 0L));
                                                eventBus.post(new Msg("fillMp2", Msg.MP2, Msg.LEVEL, content.getAudioLevel()));
                                                break;
                                        }
                                        break;
                                }
                            }
                        }

                    }
                }
            }
        });
    }
}
