/*
 * The class also holds helpers the other test classes call: start builds an activity in a given
 * layout, field reads a private field by reflection, waitFor runs the main looper and real time
 * together until a condition holds, renderer waits for the GL renderer's graticule and camera
 * textures, and highlightedRows lays out the event list and counts coloured rows. Tests that watch
 * messages register the instance on the activity's bus, so record fills posted and wasPosted
 * searches it.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (MainActivity): its layouts, the graticule's touch regions, the preview source and
 * stepping through the event list by the take button and the auto-run.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every message seen on the activity's bus after registration; record and wasPosted lock on
     * the list itself.
     */
    final List<Msg> posted = new ArrayList<>();

    @Subscribe
    public void record(Msg msg) {
        synchronized (posted) {
            posted.add(msg);
        }
    }

    /**
     * Looks only at fields declared on the object's own class, not inherited ones, and reads them
     * even when private.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * The layout is committed before the build because the activity reads it in onCreate; setup
     * takes it through create, start and resume.
     */
    static MainActivity start(String layout) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("layout", layout).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper alongside the program's own threads until done holds, at most maxMs. */
    static void waitFor(String what, long maxMs, Condition done) throws Exception {
        // Checked once before any sleep, then every 20 ms of real time, each round also advancing
        // the main looper by 20 ms; with maxMs 5000 that is at most 250 rounds. The assertion
        // fails with what as its message, which may be null.
        boolean met = done.met();
        for (long waited = 0; waited < maxMs && !met; waited += 20) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            met = done.met();
        }
        assertTrue(what, met);
    }

    /** Advances the main looper until the renderer has made its graticule. */
    static GLVideoRenderer renderer(MainActivity activity) throws Exception {
        GLVideoRenderer renderer = (GLVideoRenderer) field(activity.findViewById(R.id.glview), "renderer");
        // At most 100 rounds of 50 ms, about 5 s; the renderer is returned even if its textures
        // are still null, leaving the caller's assertions to fail.
        for (int i = 0; i < 100 && (renderer.graticuleTexture == null || renderer.cameraTexture == null); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return renderer;
    }

    boolean wasPosted(int device, int item) {
        synchronized (posted) {
            for (Msg msg : posted) {
                if (msg.device() == device && msg.item() == item) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void eachLayoutStartsWithItsViews() throws Exception {
        // Each GL layout must build a graticule with a cam1 rect and keep the event list; the
        // client layout below has no GL view at all.
        for (String layout : new String[]{"phone", "tablet", "multiview"}) {
            MainActivity activity = start(layout);
            GLVideoRenderer renderer = renderer(activity);
            assertNotNull(layout, renderer.graticuleTexture);
            assertNotNull(layout, renderer.graticuleTexture.getCam1Rect());
            assertNotNull(activity.findViewById(R.id.event_recycler_view));
        }
        MainActivity client = start("client");
        assertNull(client.findViewById(R.id.glview));
        assertNotNull(client.findViewById(R.id.event_recycler_view));
        assertFalse(new Preferences(client).videoPath().isEmpty());
    }

    @Test
    public void graticuleTapPostsItsMessageAndPreviewFollows() throws Exception {
        MainActivity activity = start("phone");
        GLVideoRenderer renderer = renderer(activity);
        EventBus bus = (EventBus) field(activity, "eventBus");
        bus.register(this);

        // A down event at the centre of the front-camera open control must post device 4 item 3
        // and set the preview source to 3; a device 1 item 17 message then moves the preview to 1.
        RectF front = renderer.graticuleTexture.cam1FrontOpenRect;
        View view = activity.findViewById(R.id.glview);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, front.centerX(), front.centerY(), 0));
        assertTrue(wasPosted(4, 3));

        assertEquals(3, activity.getPreviewSource());
        bus.post(new Msg("test", 1, 17));
        assertEquals(1, activity.getPreviewSource());
    }

    @Test
    public void takeButtonAndAutoRunStepThroughTheEvents() throws Exception {
        MainActivity activity = start("client");
        new File(new Preferences(activity).videoPath(), "clipA.mp4").createNewFile();
        Db db = new Db(activity);
        db.addShow("show");
        db.setShow("show");
        db.addItem("item");
        db.setItemMarkup("show", "item", "*tts one\n*mp1 clipA at 00:01\n*tts three at 00:02\n");
        // The activity is rebuilt after the Db is written, so the new one loads the show's markup;
        // the list then shows 4 rows.
        activity = start("client");
        ((EventBus) field(activity, "eventBus")).register(this);
        Events events = (Events) field(activity, "events");
        RecyclerView list = activity.findViewById(R.id.event_recycler_view);
        assertEquals(4, list.getAdapter().getItemCount());

        // Start time for the auto-run, compared with the time the run ends.
        long one = System.nanoTime();
        activity.findViewById(R.id.takeButton).performClick();
        assertEquals("one ", posted.get(0).sValue());
        assertTrue(events.autoModeActive());

        // the open step is fired as the run reaches it, the timed takes after it follow
        long three = 0;
        // Each round sleeps 50 ms and advances the looper 100 ms; three is 0 while the run is
        // active and the current time in the round that finds it stopped, which ends the loop. The
        // last take is timed at 00:02, so the run must end between 2000 and 3000 ms after the
        // click.
        for (int i = 0; i < 100 && events.autoModeActive(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            three = events.autoModeActive() ? 0 : System.nanoTime();
        }
        assertFalse(events.autoModeActive());
        assertTrue(wasPosted(1, 3) && wasPosted(1, 0));
        List<String> spoken = new ArrayList<>();
        for (Msg msg : posted) {
            if (msg.device() == 13 && msg.item() == 0) {
                spoken.add(msg.sValue());
            }
        }
        assertEquals(List.of("one ", "three "), spoken);
        long millis = (three - one) / 1000000;
        assertTrue(millis + " ms", millis >= 2000 && millis < 3000);
    }

    @Test
    public void phoneButtonsBringTheirSourceOntoTheGraticule() throws Exception {
        MainActivity activity = start("phone");
        GraticulePlane graticule = renderer(activity).graticuleTexture;
        ((EventBus) field(activity, "eventBus")).register(this);
        View view = activity.findViewById(R.id.glview);
        int[] buttons = {R.id.camButton, R.id.mp1Button, R.id.mp2Button, R.id.cgButton, R.id.multiViewButton};
        // Preview source per button: camera 3, MP1 1, MP2 2, CG 6 and multiview 9.
        int[] sources = {3, 1, 2, 6, 9};
        RectF[] close = {graticule.cam1CloseRect, graticule.mp1CloseRect, graticule.mp2CloseRect, graticule.cg1CloseRect};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(sources[i], activity.getPreviewSource());
            // the source's close control answers; the multiview answers the CG quadrant's super
            RectF rect = i < close.length ? close[i] : graticule.getCg1SuperRect();
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
            assertTrue(String.valueOf(sources[i]), wasPosted(i < close.length ? sources[i] : 6, i < close.length ? 7 : 14));
        }
        // After the loop, the CG rect the graticule reports equals Utils.northEastRect of its
        // cg1Rect field.
        assertEquals(Utils.northEastRect(graticule.cg1Rect), graticule.getCg1Rect());
    }

    /**
     * Runs pending work, lays the list out at 400 by 400 so its rows are children, and counts rows
     * whose ColorDrawable background is not opaque white.
     */
    static int highlightedRows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        int highlighted = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((ColorDrawable) list.getChildAt(i).getBackground()).getColor() != 0xffffffff) {
                highlighted++;
            }
        }
        return highlighted;
    }

    @Test
    public void selectionEndsOnTheLastRowAndWrapsClean() throws Exception {
        MainActivity activity = start("client");
        Events events = (Events) field(activity, "events");
        events.parseMarkup("*tts a\n*tts b\n", "show");
        RecyclerView list = activity.findViewById(R.id.event_recycler_view);
        // Two events, with the last one selected: one highlighted row and selection 1.
        events.gotoLastEvent();
        assertEquals(1, highlightedRows(list));
        assertEquals(1, field(list.getAdapter(), "currentSelection"));

        // A take on the last row returns LAST and wraps the selection to row 0, still with exactly
        // one row highlighted.
        assertEquals(Events.LAST, events.take());
        assertEquals(1, highlightedRows(list));
        assertEquals(0, field(list.getAdapter(), "currentSelection"));
    }
}
