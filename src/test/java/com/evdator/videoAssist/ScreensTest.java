package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/**
 * The screens reached from the start's menu (Settings, About, the layout page editor) and the
 * share target.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** Starts the program in the client layout and opens the screen behind one of its menu items. */
    static <T extends Activity> T open(int menuId, Class<T> type) {
        MainActivity main = MainActivityTest.start("client");
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void settingsChangeWhatPreferencesReturn() {
        SettingsActivity activity = open(R.id.action_settings, SettingsActivity.class);
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preferences preferences = new Preferences(activity);

        ListPreference format = fragment.findPreference("video_format");
        assertEquals("720p 1280x720 (16:9)", format.getValue());
        String square = format.getEntryValues()[5].toString();
        assertTrue(format.callChangeListener(square));
        format.setValue(square);
        assertEquals(720, preferences.frameWidth());
        assertEquals(Preferences.AspectRatio.ASPECT_1x1, preferences.aspectRatio());
        assertEquals("Video format, currently " + square, format.getSummary());

        EditTextPreference bitRate = fragment.findPreference("bitRateKbits");
        bitRate.setText("2500");
        assertEquals(2500000, preferences.bitRate(Preferences.RECORD));
        // out of range is put back to the default
        bitRate.setText("20");
        assertEquals(4000000, preferences.bitRate(Preferences.RECORD));

        // the nsd box enables the peer settings
        assertFalse(fragment.findPreference("username").isEnabled());
        ((androidx.preference.CheckBoxPreference) fragment.findPreference("nsd")).setChecked(true);
        assertTrue(preferences.useNsd());
        assertTrue(fragment.findPreference("username").isEnabled());

        // a uri shortcut entered in its dialog resolves through Files
        fragment.findPreference("uri3").performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.uri_name)).setText("Stage cam");
        ((EditText) dialog.findViewById(R.id.uri_def)).setText(" rtsp://localhost:1935/stage ");
        ((EditText) dialog.findViewById(R.id.uri_code)).setText("stage");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Stage cam", fragment.findPreference("uri3").getTitle());
        assertEquals("rtsp://localhost:1935/stage", preferences.shortcutToUri("stage"));
        assertEquals("rtsp://localhost:1935/stage", new Files(activity, null).predictVideoFilename("stage"));
        assertNull(preferences.shortcutToUri("uri4"));
    }

    @Test
    public void aboutShowsFactsOrTheGivenPage() {
        AboutActivity activity = open(R.id.action_about, AboutActivity.class);
        String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadData().data;
        for (String fact : new String[]{"Device info", "Gl vendor", "Video Codec", "Default sample rate",
                "IP address", "juice://" + Utils.id(activity)})
            assertTrue(fact, page.contains(fact));
        assertFalse(page.contains("error<p>"));

        Intent intent = new Intent(context, AboutActivity.class).putExtra("url", "http://localhost:8080/help.html");
        activity = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertEquals("http://localhost:8080/help.html",
                shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadedUrl());
    }

    /** The text field of the latest InputDialog is filled with name and accepted. */
    static void answer(String name) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A touch on the editor's image at a point of the page. */
    static void touch(ImageView image, int action, int x, int y) {
        float[] p = {x, y};
        image.getImageMatrix().mapPoints(p);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p[0], p[1], 0));
    }

    static void tap(ImageView image, int x, int y) {
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        touch(image, MotionEvent.ACTION_UP, x, y);
    }

    static String describe(Contents contents) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < contents.size(); i++) {
            Content c = contents.get(i);
            s.append(c.getName()).append(' ').append(c.getText()).append(' ').append(c.getRect())
                    .append(' ').append(Integer.toHexString(c.getFgColor())).append(' ')
                    .append(c.getFillMode()).append('\n');
        }
        return s.toString();
    }

    @Test
    public void graphicsPageSavedAndOpenedAgain() throws Exception {
        GraphicsActivity activity = open(R.id.action_graphics, GraphicsActivity.class);
        Contents contents = (Contents) field(activity, "contents");
        String graphicPath = new Preferences(activity).graphicsPath();

        shadowOf(activity).clickMenuItem(R.id.file_new);
        answer("title");
        assertTrue(new File(graphicPath, "title.xml").exists());
        shadowOf(activity).clickMenuItem(R.id.layer_add);
        shadowOf(activity).clickMenuItem(R.id.layer_add);
        assertEquals(2, contents.size());

        // edit the top field: text, name, fill and a colour through the colour dialog
        shadowOf(activity).clickMenuItem(R.id.layer_edit);
        idle();
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) properties.findViewById(R.id.text)).setText("Headline");
        ((EditText) properties.findViewById(R.id.name)).setText("head-");
        ((android.widget.Spinner) properties.findViewById(R.id.fill)).setSelection(1);
        ((EditText) properties.findViewById(R.id.foreground_color_text)).setText("80ffffff");
        View swatch = properties.findViewById(R.id.foregroundColor);
        swatch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        DialogFragment colors = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ColorDialog");
        ColorPickerView picker = colors.requireView().findViewById(R.id.select_color);
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f, 0));
        colors.requireView().findViewById(R.id.ok_button).performClick();
        idle();
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Content head = contents.get(0);
        assertEquals("head", head.getName());
        assertEquals("Headline", head.getText());
        assertEquals(Content.FILL_TEXT, head.getFillMode());
        assertEquals(0x80, head.getFgColor() >>> 24);
        assertTrue((head.getFgColor() & 0xffffff) != 0xffffff);
        assertEquals(Integer.toHexString(head.getFgColor()),
                ((EditText) properties.findViewById(R.id.foreground_color_text)).getText().toString());

        // drag the top field down: the first 25 units only arm the drag
        ImageView image = activity.findViewById(R.id.image);
        touch(image, MotionEvent.ACTION_DOWN, 200, 120);
        touch(image, MotionEvent.ACTION_MOVE, 200, 150);
        touch(image, MotionEvent.ACTION_MOVE, 200, 350);
        touch(image, MotionEvent.ACTION_UP, 200, 350);
        assertEquals(new Rect(100, 300, 400, 350), head.getRect());

        String saved = describe(contents);
        shadowOf(activity).clickMenuItem(R.id.file_save);
        shadowOf(activity).clickMenuItem(R.id.file_close);
        assertEquals(0, contents.size());
        shadowOf(activity).clickMenuItem(R.id.file_open);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(saved, describe(contents));
        assertEquals("title.xml", activity.getSupportActionBar().getSubtitle());
    }

    static void contextual(GraphicsActivity activity, int id) throws Exception {
        ((android.view.ActionMode) field(activity, "actionMode")).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    @Test
    public void graphicsMultiSelectCopyPasteCutDelete() throws Exception {
        GraphicsActivity activity = open(R.id.action_graphics, GraphicsActivity.class);
        Contents contents = (Contents) field(activity, "contents");
        ImageView image = activity.findViewById(R.id.image);
        shadowOf(activity).clickMenuItem(R.id.file_new);
        answer("multi");
        for (int i = 0; i < 3; i++)
            shadowOf(activity).clickMenuItem(R.id.layer_add);
        // spread them: f3 at 100, f2 at 300, f1 at 500
        for (int y : new int[]{300, 500}) {
            touch(image, MotionEvent.ACTION_DOWN, 200, 120);
            touch(image, MotionEvent.ACTION_MOVE, 200, 150);
            touch(image, MotionEvent.ACTION_MOVE, 200, y + 20);
            touch(image, MotionEvent.ACTION_UP, 200, y + 20);
        }
        contents.get(2).setLock(true);
        assertEquals("f3 f2 f1", names(contents));

        for (int y : new int[]{120, 320, 520}) {
            tap(image, 200, y);
            System.err.println("DBG sel=" + field(activity, "selected") + " state=" + field(activity, "state") + " moving=" + field(activity, "moving"));
            image.performLongClick();
            System.err.println("DBG am=" + field(activity, "actionMode") + " n=" + contents.countSelected()+ "\n" + describe(contents));
        }
        assertEquals(3, contents.countSelected());
        contextual(activity, R.id.item_copy);
        assertEquals(0, contents.countSelected());
        tap(image, 200, 520);
        image.performLongClick();
        contextual(activity, R.id.item_paste);
        // the locked f3 is not copied
        assertEquals("f3 f2 f3 f2 f1", names(contents));

        tap(image, 200, 120);
        image.performLongClick();
        tap(image, 200, 520);
        image.performLongClick();
        contextual(activity, R.id.item_cut);
        assertEquals("f2 f3 f2", names(contents));
        tap(image, 200, 320);
        image.performLongClick();
        contextual(activity, R.id.item_paste);
        contextual(activity, R.id.item_delete);
        assertEquals("f3 f1 f2 f3 f2", names(contents));
    }

    static String names(Contents contents) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < contents.size(); i++)
            s.append(i > 0 ? " " : "").append(contents.get(i).getName());
        return s.toString();
    }
}
