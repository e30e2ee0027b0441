/*
 * Drives the camera, the two media players and the character generator of a started MainActivity
 * and checks their state through reflection on the renderer, the graticule and the events list.
 * start launches the program and subscribes this test to the activity's EventBus, so every Msg
 * posted afterwards lands in posted, which postedBy filters. Sources are driven three ways: tap
 * presses a graticule rectangle, post puts a Msg on the bus, and parseMarkup followed by take
 * fires event lines. Opening and playing run on other threads, so the tests poll with waitFor or
 * advance time with run, and each test first writes the files it opens.
 */
package com.evdator.videoAssist;

import static com.evdator.videoAssist.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.preference.PreferenceManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The four sources in the started program, from the graticule's touch regions and from events, on
 * files made here: the camera on either API (also after it fails), MP1/MP2 on a wav, the CG on a
 * layout page, a PDF and a png, take options, take and preview, and the sources once the program
 * has ended. The screen is tablet-sized: on the default one the tablet layout's source frames are
 * smaller than their icons, so the touch regions overlap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class SourcesTest {
    /**
     * Every Msg seen on the bus, in order of delivery; it is locked both here and in postedBy
     * because posts can come from threads other than the test's.
     */
    final List<Msg> posted = new ArrayList<>();
    MainActivity activity;
    GLVideoRenderer renderer;
    GraticulePlane graticule;
    EventBus bus;
    Events events;

    /**
     * Registered by start; EventBus calls this for every Msg posted on the activity's bus,
     * whichever module sent it.
     */
    @Subscribe
    public void record(Msg msg) {
        synchronized (posted) {
            posted.add(msg);
        }
    }

    /** A field of o or of one of its superclasses. */
    static Object get(Object o, String name) {
        // Walks from the object's class up through its superclasses and returns the first declared
        // field with that name, private or not. The NoSuchFieldException is rethrown only after
        // the class with no superclass has been searched, and every reflection failure becomes an
        // AssertionError carrying the cause.
        try {
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(o);
                } catch (NoSuchFieldException e) {
                    if (c.getSuperclass() == null) throw e;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the program in layout and waits for its renderer and graticule. */
    void start(String layout) throws Exception {
        // MainActivityTest.start sets the layout and starts the activity; renderer and graticule
        // are read right after, since every test uses them at once.
        activity = MainActivityTest.start(layout);
        renderer = MainActivityTest.renderer(activity);
        graticule = renderer.graticuleTexture;
        bus = (EventBus) get(activity, "eventBus");
        // From here on posted fills; messages sent during startup are not recorded.
        bus.register(this);
        // The events list is the one the activity uses, so parseMarkup and take below act on the
        // running program's list.
        events = (Events) get(activity, "events");
    }

    static void run(long ms) throws Exception {
        // Sleeps real time and advances the main looper by the same 20 ms on each step, so
        // background players move on while main-thread callbacks and timers run; run(1000) is 50
        // such steps.
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    void tap(RectF rect) {
        // Only ACTION_DOWN is sent, at the rectangle's centre, and no lift follows; the tests
        // count on the press alone to trigger the region.
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.glview).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
    }

    void post(int device, int item, long value) {
        // The module name "test" lets postedBy tell these messages apart from the program's own.
        bus.post(new Msg("test", device, item, value));
    }

    /** Fires the selected event of the list. */
    void take() {
        // Runs the queued main-looper work after the event, so the take's effects on the screen
        // are in place when the test goes on.
        events.take();
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean lamp(int source, int slot) {
        // highlight is indexed by source, then slot; these tests use source 0 for the camera, 1
        // for MP1 and 3 for the CG.
        return ((boolean[][]) get(graticule, "highlight"))[source][slot];
    }

    int label(String name) {
        // Reads one of the graticule's int status fields by name; the camera's zoom and exposure
        // labels read -1 once it is closed.
        return (int) get(graticule, name);
    }

    List<Msg> postedBy(String module, int device, int item) {
        // A null module matches any sender, while device and item must both match.
        List<Msg> found = new ArrayList<>();
        synchronized (posted) {
            for (Msg msg : posted) {
                if (msg.device() == device && msg.item() == item && (module == null || module.equals(msg.module()))) {
                    found.add(msg);
                }
            }
        }
        return found;
    }

    /** Picks the row named name in the latest list dialog (OpenDialog). */
    static void pick(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched against the adapter's item with equals, so name must be the file
            // name as listed, with its extension; a row that is not there fails the test instead
            // of clicking nothing.
            if (name.equals(adapter.getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Clicks the first radio button labelled text in the latest dialog (TakeOptions). */
    static void choose(String text) {
        RadioButton button = radio(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), text);
        // radio returns null when no button carries the label, and the click then throws a
        // NullPointerException.
        button.performClick();
    }

    private static RadioButton radio(View view, String text) {
        // Depth-first search in child order: the first RadioButton whose text equals text wins,
        // and contentEquals compares the CharSequence without making a String.
        if (view instanceof RadioButton && text.contentEquals(((RadioButton) view).getText())) {
            return (RadioButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadioButton found = radio(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    long frameTime(Object plane) {
        // timeUpdated changes when the plane draws a new frame, so the tests compare it before and
        // after an action to see a redraw.
        return (long) get(plane, "timeUpdated");
    }

    // ---- files

    /** A mono 16-bit wav of a 440 Hz tone. */
    static void writeWav(File file, int rate, int ms) throws Exception {
        // For example, rate 8000 and 1000 ms give 8000 samples, 16000 data bytes and a 16044-byte
        // file.
        int samples = rate * ms / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte RIFF header: a chunk size of 36 plus the data, then a 16-byte fmt
        // block for PCM (1) with one channel, the sample rate, a byte rate of two bytes per
        // sample, a block align of 2 and 16 bits. The buffer is little-endian, as the format
        // requires.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // An amplitude of 8000 stays well inside the signed 16-bit range, so the cast never
            // wraps.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    /** A PDF of empty 200x100 pages, written by hand. */
    static void writePdf(File file, int pages) throws Exception {
        StringBuilder kids = new StringBuilder();
        List<String> objects = new ArrayList<>();
        // Object 1 is the catalog and object 2 the page tree. The tree's text is a placeholder
        // until the page references are known, and pages are numbered from 3 up, for example 3 and
        // 4 for two pages.
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("");
        for (int i = 0; i < pages; i++) {
            kids.append(3 + i).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The cross-reference table has one entry per object plus the free entry 0, so 2 pages
        // give "0 5".
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            // Each entry records the offset where its object starts, taken before the object is
            // appended; the text is ASCII, so characters and bytes agree.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(pdf.length()).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
        }
    }

    static void writePng(File file) throws Exception {
        // A small solid blue image, enough for the CG to open and draw.
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A layout page of two text fields (f1, f2) and an MP1 fill showing the clip named fill. */
    static void writePage(File file, String fill) {
        // Fields 0 and 1 are text fields 100 px apart on a 1280x720 page; field 2 is an MP1 fill
        // whose text names the clip to open.
        Contents contents = new Contents(1280, 720);
        for (int i = 0; i < 2; i++) {
            Content field = new Content(i);
            field.setFillMode(Content.FILL_TEXT);
            field.setRect(new Rect(100, 100 + 100 * i, 700, 180 + 100 * i));
            contents.add(field);
        }
        Content video = new Content(2);
        video.setFillMode(Content.FILL_MP1);
        video.setText(fill);
        video.setRect(new Rect(800, 100, 1200, 325));
        contents.add(video);
        // save reports whether the page was written, so a failed write stops the test here.
        assertTrue(contents.save(file.getPath()));
    }

    String videoPath() {
        // The paths come from the activity's preferences, so the files land where the open dialog
        // and the event lookup search.
        return new Preferences(activity).videoPath();
    }

    String graphicsPath() {
        return new Preferences(activity).graphicsPath();
    }

    // ---- tests

    @Test
    public void cameraOpensZoomsLocksClosesAndReopensAfterAFailureOnEitherApi() throws Exception {
        // The whole sequence runs once on Camera2 and once on the older Camera API, calling start
        // again on each pass after the preference changes.
        for (boolean camera2 : new boolean[]{true, false}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("useCamera2Api", camera2).commit();
            start("tablet");
            DeviceCameraPlane camera = renderer.cameraTexture;
            // front tells whether the front camera is open: it checks the Camera2 device's id or
            // the shadow's last opened id, which is 1 for the front on both APIs.
            Object device = get(camera, camera2 ? "cameraTexture2" : "cameraTexture1");
            BooleanSupplier front = camera2
                    ? () -> get(device, "cameraDevice") != null && "1".equals(((CameraDevice) get(device, "cameraDevice")).getId())
                    : () -> ShadowCamera.getLastOpenedCameraId() == 1;

            // a zoom sent while the camera is closed waits for the open that follows it
            post(3, Msg.ZOOM, 10);
            tap(graticule.cam1FrontOpenRect);
            // The zoom posted before the tap is applied by the open, and both locks start off (0)
            // on a fresh open.
            waitFor("front camera open and zoomed, AE and AWB unlocked", 10000, () -> camera.isOpen() && front.getAsBoolean()
                    && label("zoomPosition") == 10 && label("autoExposureLock") == 0 && label("autoWhiteBalanceLock") == 0);
            assertTrue(lamp(0, 0));

            // an event opens the back camera, zooms, locks AE and AWB and takes it
            events.parseMarkup("*cam back zoom 20 awbl ael\n", "show");
            // The first take fires the event that opens the back camera with its zoom and locks.
            // The second takes the camera to program, which programA reading 3 then confirms.
            take();
            take();
            waitFor("back camera open, zoomed and locked", 10000, () -> camera.isOpen() && !front.getAsBoolean()
                    && label("zoomPosition") == 20 && label("autoExposureLock") == 1 && label("autoWhiteBalanceLock") == 1);
            assertTrue(lamp(0, 1));
            assertFalse(lamp(0, 0));
            waitFor("camera on program", 10000, () -> (int) get(renderer, "programA") == 3);

            // The options tap opens the dialog used below; the close tap then sets the zoom and
            // exposure labels to -1.
            tap(graticule.cam1OptionsRect);
            tap(graticule.cam1CloseRect);
            waitFor("camera closed", 10000, () -> !camera.isOpen() && !lamp(0, 1));
            assertEquals(-1, label("zoomPosition"));
            assertEquals(-1, label("autoExposureLock"));
            // the options dialog stays up: its zoom bar is moved with no camera open
            ViewGroup options = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
            ((SeekBar) ((ViewGroup) options.getChildAt(1)).getChildAt(1)).setProgress(50);

            // reopened, the camera fails (Camera2 is disconnected; Camera1 reports an error on the
            // thread that opened it), and the next open opens it afresh
            String field = camera2 ? "cameraDevice" : "camera";
            tap(graticule.cam1FrontOpenRect);
            waitFor("front camera open", 10000, camera::isOpen);
            // The open camera object is kept so the wait below can tell that the reopen built a
            // new one.
            Object failed = get(device, field);
            if (camera2) {
                // Camera2: the shadow CameraManager reports the open device as disconnected.
                shadowOf((CameraManager) activity.getSystemService(Context.CAMERA_SERVICE)).triggerDisconnect();
            } else {
                // Camera1: the shadowed Camera's error callback is called on the camera's own
                // background handler, the thread that opened it.
                Camera.ErrorCallback callback = (Camera.ErrorCallback) get(failed, "mErrorCallback");
                ((Handler) get(device, "backgroundHandler")).post(() -> callback.onError(Camera.CAMERA_ERROR_SERVER_DIED, (Camera) failed));
            }
            waitFor("failed camera closed", 10000, () -> !camera.isOpen());
            tap(graticule.cam1FrontOpenRect);
            // The reopen must produce a different device object from the failed one, and on
            // Camera1 the failed camera must also have been released.
            waitFor("front camera open again", 10000, () -> camera.isOpen() && get(device, field) != failed);
            assertTrue("failed camera released", camera2 || shadowOf((Camera) failed).isReleased());
        }
    }

    @Test
    public void sourcesIgnoreMessagesOnceTheProgramHasEnded() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useCamera2Api", false).commit();
        start("tablet");
        writeWav(new File(videoPath(), "clip.wav"), 8000, 1000);
        MediaPlayerPlane2 mp1 = renderer.clip1Texture;
        ActivityController<?> program = ReflectionHelpers.getField(shadowOf(activity), "controller");
        // The activity controller kept by the shadow ends the program, while bus and the planes
        // stay reachable from this test.
        program.pause().stop().destroy();

        // messages still posted on the ended program's bus: the bus logs what its subscribers throw
        List<String> failures = new ArrayList<>();
        // Guava's EventBus logs subscriber exceptions to this logger, so its records show whether
        // any source threw on a message after the program ended.
        Logger log = Logger.getLogger(EventBus.class.getName() + ".default");
        java.util.logging.Handler failure = new java.util.logging.Handler() {
            @Override public void publish(LogRecord record) { failures.add(record.getMessage()); }
            @Override public void flush() {}
            @Override public void close() {}
        };
        log.addHandler(failure);
        // An open for device 4 and an MP1 open of clip both arrive after destroy; run then gives
        // them a second to fail.
        post(4, Msg.OPEN, 0);
        bus.post(new Msg("test", Msg.MP1, Msg.OPEN, "clip"));
        run(1000);
        log.removeHandler(failure);
        // No logged exception and a closed MP1 mean the ended sources ignored both messages.
        assertEquals(new ArrayList<String>(), failures);
        assertFalse(mp1.isOpen());
    }

    @Test
    public void mediaPlayersOpenPlayPauseLoopAndEnd() throws Exception {
        start("tablet");
        writeWav(new File(videoPath(), "clip.wav"), 8000, 1000);
        MediaPlayerPlane2 mp1 = renderer.clip1Texture;
        MediaPlayerPlane2 mp2 = renderer.clip2Texture;

        // MP1 by name from events: open, then play and take
        events.parseMarkup("*mp1 clip\n", "show");
        // The first take opens the clip named without its extension and lights slot 0; the second
        // starts play and lights slot 1.
        take();
        waitFor("mp1 open", 10000, mp1::isOpen);
        assertTrue(lamp(1, 0));
        take();
        // More than 200 ms into the one-second clip means playback is running.
        waitFor("mp1 playing", 10000, () -> mp1.getPosition() > 200);
        assertTrue(lamp(1, 1));

        post(1, Msg.PAUSE, 0);
        run(100);
        // After the pause, the position read here must be unchanged 300 ms later.
        long paused = mp1.getPosition();
        run(300);
        assertEquals(paused, mp1.getPosition());

        // from 300 ms, looping: the end goes back to 300 and keeps playing
        post(1, Msg.FROM, 300);
        post(1, Msg.LOOP, 1);
        assertEquals(1, label("mp1LoopStatus"));
        post(1, Msg.PLAY, 0);
        long[] last = {0};
        // With FROM 300 and loop on, the wait looks for the position dropping after passing 800
        // ms, a jump back from near the end of the 1000 ms clip. The player must not have posted a
        // STOP meanwhile.
        waitFor("mp1 looped", 10000, () -> {
            long p = mp1.getPosition();
            boolean wrapped = last[0] > 800 && p < last[0];
            last[0] = p;
            return wrapped;
        });
        assertTrue(postedBy("MediaPlayerPlane2", 1, Msg.STOP).isEmpty());

        // without loop the end stops the player, which stays open
        post(1, Msg.LOOP, 0);
        // With loop off, the player posts STOP at the end, which clears the play lamp while the
        // clip stays open.
        waitFor("mp1 ended", 10000, () -> !postedBy("MediaPlayerPlane2", 1, Msg.STOP).isEmpty());
        assertFalse(lamp(1, 1));
        assertTrue(mp1.isOpen());

        tap(graticule.mp1CloseRect);
        // The graticule's close takes effect at once, so no wait is needed before these checks.
        assertFalse(mp1.isOpen());
        assertFalse(lamp(1, 0));

        // MP2 through the open dialog, played from the graticule
        tap(graticule.mp2OpenRect);
        // The dialog lists clip.wav with its extension, while the OPEN message carries the name
        // without it.
        pick("clip.wav");
        waitFor("mp2 open", 10000, mp2::isOpen);
        assertEquals("clip", postedBy(null, 2, Msg.OPEN).get(0).sValue());
        tap(graticule.mp2PlayRect);
        waitFor("mp2 playing", 10000, () -> mp2.getPosition() > 200);
    }

    @Test
    public void characterGeneratorShowsPagesPdfAndImages() throws Exception {
        start("tablet");
        writeWav(new File(videoPath(), "clip.wav"), 8000, 1000);
        writePage(new File(graphicsPath(), "lower.xml"), "clip");
        writePdf(new File(graphicsPath(), "doc.pdf"), 2);
        writePng(new File(graphicsPath(), "pic.png"));
        CharacterGeneratorPlane cg = renderer.cgTexture;

        // a layout page from an event: fields filled, its MP1 fill opened, then taken
        events.parseMarkup("*cg lower Hello \\ World", "show");
        take();
        // The page's MP1 fill opens MP1 together with the page, and its two text fields take the
        // two parts split at the backslash.
        waitFor("page open", 10000, () -> cg.isOpen() && renderer.clip1Texture.isOpen());
        Contents contents = (Contents) get(cg, "contents");
        assertEquals("Hello", contents.get(0).getText());
        assertEquals("World", contents.get(1).getText());
        assertTrue(lamp(3, 0));
        take();
        // programA reads 6 with the CG on program, as it reads 3 with the camera.
        waitFor("cg on program", 10000, () -> (int) get(renderer, "programA") == 6);

        // super fades the key in and out
        tap(graticule.getCg1SuperRect());
        // Super toggles the key: dskAlpha reaches 255 after the first tap and 0 after the second.
        waitFor("key on", 10000, () -> renderer.dskAlpha() == 255);
        tap(graticule.getCg1SuperRect());
        waitFor("key off", 10000, () -> renderer.dskAlpha() == 0);

        // a PDF page, next stays on the last page, prev goes back
        events.parseMarkup("*cg doc page 2\n", "show");
        take();
        // The PDF opens at page 2 of its 2 pages; position and duration count pages from 1.
        waitFor("pdf page 2", 10000, () -> cg.position() == 2);
        assertEquals(2, cg.duration());
        long drawn = frameTime(cg);
        tap(graticule.cg1NextRect);
        // Next on the last page draws a new frame yet keeps the position at 2.
        waitFor("next redrawn", 10000, () -> frameTime(cg) != drawn);
        assertEquals(2, cg.position());
        tap(graticule.cg1PrevRect);
        waitFor("prev", 10000, () -> cg.position() == 1);
        // a page-load message without a file name turns the open PDF to that page
        post(6, Msg.OPEN, 1);
        waitFor("page 2 loaded", 10000, () -> cg.position() == 2);

        // an image through the open dialog
        long before = frameTime(cg);
        tap(graticule.cg1OpenRect);
        pick("pic.png");
        // An image has no pages, so position reads -1 once it is drawn.
        waitFor("image drawn", 10000, () -> frameTime(cg) != before && cg.position() == -1 && cg.isOpen());
    }

    @Test
    public void pdfPagePastTheEndShowsAPageOfTheDocument() throws Exception {
        start("tablet");
        writePdf(new File(graphicsPath(), "doc.pdf"), 2);
        CharacterGeneratorPlane cg = renderer.cgTexture;
        // Two events on a 2-page document, the second asking for page 3.
        events.parseMarkup("*cg doc page 1\n*cg doc page 3\n", "show");
        take();
        waitFor("pdf open", 10000, () -> cg.position() == 1);
        long drawn = frameTime(cg);
        // The second and third takes go through the remaining events; the test only requires a new
        // frame whose page lies between 1 and duration.
        take();
        take();
        waitFor("page drawn", 10000, () -> frameTime(cg) != drawn);
        assertTrue(cg.position() >= 1 && cg.position() <= cg.duration());
    }

    @Test
    public void takeOptionsDecideCutMixOrNoneAndPreviewFollows() throws Exception {
        start("phone");
        writePng(new File(graphicsPath(), "pic.png"));
        CharacterGeneratorPlane cg = renderer.cgTexture;

        // opening the CG from an event moves the preview to it
        events.parseMarkup("*cg pic mix 10\n", "show");
        take();
        // Opening the CG moves the preview to 6 in the renderer, the graticule and the activity
        // alike.
        waitFor("cg open and previewed", 10000, () -> cg.isOpen() && renderer.previewSource == 6);
        assertEquals(6, label("previewSource"));
        assertEquals(6, activity.getPreviewSource());
        take();
        // The take with mix 10 sets programStep to 25 at once, before the mix completes.
        assertEquals(25, (int) get(renderer, "programStep"));
        waitFor("cg mixed to program", 10000, () -> (int) get(renderer, "programA") == 6);

        // take options from the graticule: none, mix, cut
        tap(graticule.cg1TakeOptionsRect);
        choose("None");
        // None stores 2 at index 3 of take_video_mode, the index these tests also use for the CG's
        // lamp, and the take tap then posts no TAKE for device 6.
        assertEquals(2, ((int[]) get(graticule, "take_video_mode"))[3]);
        int takes = postedBy(null, 6, Msg.TAKE).size();
        tap(graticule.getCg1TakeRect());
        assertEquals(takes, postedBy(null, 6, Msg.TAKE).size());
        choose("Mix");
        tap(graticule.getCg1TakeRect());
        // With Mix, the tap posts a TAKE whose value is 6 and sets programStep to 42; the camera's
        // cut below sets it to 255.
        assertEquals(6, postedBy(null, 6, Msg.TAKE).get(takes).lValue());
        assertEquals(42, (int) get(renderer, "programStep"));

        // the camera previewed and cut to program
        post(3, Msg.PREVIEW, 0);
        assertEquals(3, label("previewSource"));
        tap(graticule.cam1FrontOpenRect);
        waitFor("camera open", 10000, renderer.cameraTexture::isOpen);
        tap(graticule.getCam1TakeRect());
        assertEquals(255, (int) get(renderer, "programStep"));
        waitFor("camera cut to program", 10000, () -> (int) get(renderer, "programA") == 3);

        // the camera's audio None, then Follow again, keeps its level
        tap(graticule.cam1TakeOptionsRect);
        // In the group holding Follow, the button at child index 2 is clicked before Follow, and
        // the audio level must still be 100 afterwards.
        RadioButton follow = radio(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Follow");
        ((ViewGroup) follow.getParent()).getChildAt(2).performClick();
        follow.performClick();
        assertEquals(100, renderer.cameraTexture.getTakeOptions().getAudioLevel());
    }
}
