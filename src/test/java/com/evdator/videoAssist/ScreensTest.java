/*
 * Exercises the screens opened from the client layout's menu, and the share target. open() clicks
 * a menu item, checks that the started intent names the expected activity and builds that activity
 * from it; idle() drains the main looper after steps that post work. The graphics tests drive
 * GraphicsActivity through its menu, dialogs and touch helpers that take page coordinates. They
 * compare Contents by field names or by a full description. The share test builds FileProvider
 * uris for files written in the app's files folder and checks where FilesActivity copies them.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdator.videoAssist.MainActivityTest.waitFor;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The screens reached from the start's menu (Settings, About, the layout page editor) and the
 * share target.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Application context, used for files, preferences and intents outside any activity.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /** Starts the program in the client layout and opens the screen behind one of its menu items. */
    static <T extends Activity> T open(int menuId, Class<T> type) {
        MainActivity main = MainActivityTest.start("client");
        shadowOf(main).clickMenuItem(menuId);
        // The intent the menu click started must name the wanted class, and the screen is then
        // built with that same intent so its extras reach it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs what is posted to the main looper, so dialog clicks and fragment work take effect
     * before the next assert.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void settingsChangeWhatPreferencesReturn() {
        SettingsActivity activity = open(R.id.action_settings, SettingsActivity.class);
        // Lets pending fragment work run before the settings fragment is looked up.
        idle();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        Preferences preferences = new Preferences(activity);

        ListPreference format = fragment.findPreference("video_format");
        assertEquals("720p 1280x720 (16:9)", format.getValue());
        // Entry value 5 is the square format: callChangeListener must accept it, setValue stores
        // it, and frameWidth 720 with the 1x1 ratio read it back.
        String square = format.getEntryValues()[5].toString();
        assertTrue(format.callChangeListener(square));
        format.setValue(square);
        assertEquals(720, preferences.frameWidth());
        assertEquals(Preferences.AspectRatio.ASPECT_1x1, preferences.aspectRatio());
        assertEquals("Video format, currently " + square, format.getSummary());

        EditTextPreference bitRate = fragment.findPreference("bitRateKbits");
        bitRate.setText("2500");
        // The preference holds kbit/s and bitRate returns bit/s: 2500 becomes 2500 × 1000 =
        // 2500000.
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
        // Files built with a null second argument still resolves the shortcut code through the
        // preferences.
        assertEquals("rtsp://localhost:1935/stage", new Files(activity, null).predictVideoFilename("stage"));
        // Nothing was saved under the code "uri4", so null comes back.
        assertNull(preferences.shortcutToUri("uri4"));

        // a device without bluetooth opens the screen too
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
    }

    @Test
    public void aboutShowsFactsOrTheGivenPage() {
        AboutActivity activity = open(R.id.action_about, AboutActivity.class);
        // getLastLoadData gives the HTML handed to the WebView, and each listed fact must appear
        // in it.
        String page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadData().data;
        for (String fact : new String[]{"Version 1.0", "Device info", "Gl vendor", "Video Codec", "Default sample rate",
                "IP address", "juice://" + Utils.id(activity)})
            assertTrue(fact, page.contains(fact));
        assertFalse(page.contains("error<p>"));

        // With a "url" extra, the same WebView loads that address.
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
        // The image matrix maps page coordinates to view coordinates, so callers give points of
        // the page at any scale.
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
            // One line per field with name, text, rect, foreground colour in hex and fill mode;
            // two pages compare equal by these fields only.
            s.append(c.getName()).append(' ').append(c.getText()).append(' ').append(c.getRect())
                    .append(' ').append(Integer.toHexString(c.getFgColor())).append(' ')
                    .append(c.getFillMode()).append('\n');
        }
        return s.toString();
    }

    /** Opens the page at row of the open dialog (files sorted by name). */
    static void openPage(GraphicsActivity activity, int row) {
        shadowOf(activity).clickMenuItem(R.id.file_open);
        // Rows follow the file names, so with "copy.xml" and "title.xml" saved, row 0 is the copy
        // and row 1 the title.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row);
        idle();
    }

    @Test
    public void graphicsPageSavedAndOpenedAgain() throws Exception {
        GraphicsActivity activity = open(R.id.action_graphics, GraphicsActivity.class);
        Contents contents = (Contents) MainActivityTest.field(activity, "contents");
        shadowOf(activity).clickMenuItem(R.id.file_new);
        // a character the name may not hold is dropped where it stands
        answer("ti-tle");
        assertTrue(new File(new Preferences(activity).graphicsPath(), "title.xml").exists());
        shadowOf(activity).clickMenuItem(R.id.layer_add);
        shadowOf(activity).clickMenuItem(R.id.layer_add);
        // Each added field goes to index 0, so the second one, f2, is listed first.
        assertEquals("f2 f1", names(contents));

        // edit the top field: text, name, fill, position, and a colour through the colour dialog
        shadowOf(activity).clickMenuItem(R.id.layer_edit);
        idle();
        AlertDialog properties = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) properties.findViewById(R.id.text)).setText("Headline");
        ((EditText) properties.findViewById(R.id.name)).setText("he-ad");
        ((android.widget.Spinner) properties.findViewById(R.id.fill)).setSelection(1);
        ((EditText) properties.findViewById(R.id.position)).setText("2");
        // margins wider than the field leave no room for the text, and it still draws
        ((EditText) properties.findViewById(R.id.left_margin)).setText("200");
        ((EditText) properties.findViewById(R.id.right_margin)).setText("200");
        EditText hex = properties.findViewById(R.id.foreground_color_text);
        hex.setText("80ff-ffff");
        // A lone ACTION_UP on the colour swatch opens the ColorDialog fragment, found by its tag
        // after idle.
        properties.findViewById(R.id.foregroundColor)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        DialogFragment colors = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ColorDialog");
        ColorPickerView picker = colors.requireView().findViewById(R.id.select_color);
        // A press at the picker's centre picks a colour whose RGB must differ from the white typed
        // above.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() / 2f, picker.getHeight() / 2f, 0));
        colors.requireView().findViewById(R.id.ok_button).performClick();
        idle();
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("f1 head", names(contents));
        Content head = contents.get(1);
        assertEquals("Headline", head.getText());
        assertEquals(Content.FILL_TEXT, head.getFillMode());
        // the picked colour keeps the alpha typed before
        assertEquals(0x80, head.getFgColor() >>> 24);
        assertTrue((head.getFgColor() & 0xffffff) != 0xffffff);
        // The hex field is rewritten to the picked colour with the kept alpha.
        assertEquals(Integer.toHexString(head.getFgColor()), hex.getText().toString());

        // drag f1 down, widen it by its right handle, then narrow it to 2 px past head's right
        // edge, where it snaps
        ImageView image = activity.findViewById(R.id.image);
        // getRect gives the field's own Rect, which the moves below change in place, so this one
        // reference is checked throughout.
        Rect rect = contents.get(0).getRect();
        // Press at y 120 inside f1, 30 units to arm, then 200 more: the top goes from 100 to 300
        // and the bottom to 350.
        drag(image, 200, 120, 200);
        assertEquals(new Rect(100, 300, 400, 350), rect);
        // Trace: a press on the right edge at x 400, a move to 430 to arm, and 530 widens the edge
        // by 100 to 500; moving back to 432 would give 402, 2 px past head's edge at 400, so the
        // edge snaps to 400.
        touch(image, MotionEvent.ACTION_DOWN, 400, 325);
        touch(image, MotionEvent.ACTION_MOVE, 430, 325);
        touch(image, MotionEvent.ACTION_MOVE, 530, 325);
        assertEquals(500, rect.right);
        touch(image, MotionEvent.ACTION_MOVE, 432, 325);
        touch(image, MotionEvent.ACTION_UP, 432, 325);
        assertEquals(new Rect(100, 300, 400, 350), rect);

        // Described before saving; both title.xml and copy.xml must read back to it.
        String saved = describe(contents);
        shadowOf(activity).clickMenuItem(R.id.file_save);
        // Save as writes copy.xml and switches the subtitle to it.
        shadowOf(activity).clickMenuItem(R.id.file_save_as);
        answer("copy");
        assertEquals("copy.xml", activity.getSupportActionBar().getSubtitle());
        shadowOf(activity).clickMenuItem(R.id.file_close);
        assertEquals(0, contents.size());
        openPage(activity, 1);
        assertEquals("title.xml", activity.getSupportActionBar().getSubtitle());
        assertEquals(saved, describe(contents));
        // Row 0 is copy.xml and must hold the same fields.
        openPage(activity, 0);
        assertEquals(saved, describe(contents));
    }

    @Test
    public void graphicsDialogsCloseWhenTheScreenTurns() throws Exception {
        GraphicsActivity activity = open(R.id.action_graphics, GraphicsActivity.class);
        shadowOf(activity).clickMenuItem(R.id.file_new);
        answer("turn");
        shadowOf(activity).clickMenuItem(R.id.layer_add);
        shadowOf(activity).clickMenuItem(R.id.layer_edit);
        idle();
        // The swatch touch opens ColorDialog over PropertiesDialog, so both are open when the
        // screen turns.
        ShadowDialog.getLatestDialog().findViewById(R.id.foregroundColor)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
        activity.recreate();
        idle();
        // recreate puts a new instance in the shadow's controller, and neither dialog fragment may
        // come back in it.
        ActivityController<GraphicsActivity> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("ColorDialog"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("PropertiesDialog"));
    }

    /** Clicks an item of the editor's contextual (multi-select) menu. */
    static void contextual(GraphicsActivity activity, int id) throws Exception {
        ((android.view.ActionMode) MainActivityTest.field(activity, "actionMode")).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Presses at x, y and drags by dy; the first 30 units arm the drag and move nothing. */
    static void drag(ImageView image, int x, int y, int dy) {
        touch(image, MotionEvent.ACTION_DOWN, x, y);
        touch(image, MotionEvent.ACTION_MOVE, x, y + 30);
        touch(image, MotionEvent.ACTION_MOVE, x, y + 30 + dy);
        touch(image, MotionEvent.ACTION_UP, x, y + 30 + dy);
    }

    /** Taps each point and long-presses it, as a user adds fields to the multi-selection. */
    static void select(ImageView image, int... ys) {
        for (int y : ys) {
            tap(image, 200, y);
            image.performLongClick();
        }
    }

    @Test
    public void graphicsMultiSelectMoveCopyPasteCutDelete() throws Exception {
        GraphicsActivity activity = open(R.id.action_graphics, GraphicsActivity.class);
        Contents contents = (Contents) MainActivityTest.field(activity, "contents");
        ImageView image = activity.findViewById(R.id.image);
        shadowOf(activity).clickMenuItem(R.id.file_new);
        answer("multi");
        // The three fields are added at index 0, so they read f3 f2 f1 at one place; each drag at
        // y 120 takes the front field there, so f3 moves first and then f2.
        for (int i = 0; i < 3; i++)
            shadowOf(activity).clickMenuItem(R.id.layer_add);
        // f3 to 300, f2 to 500, f1 stays at 100
        drag(image, 200, 120, 200);
        drag(image, 200, 120, 400);

        // a group moves together, and not at all where one of it would leave the page
        select(image, 320, 520);
        // A move of 200 would carry f2 from 500 off the page, so neither field moves; -100 then
        // brings them to 200 and 400.
        drag(image, 200, 520, 200);
        assertEquals(300, contents.get(0).getRect().top);
        assertEquals(500, contents.get(1).getRect().top);
        drag(image, 200, 520, -100);
        assertEquals(200, contents.get(0).getRect().top);
        assertEquals(400, contents.get(1).getRect().top);
        // A tap on an empty spot ends the selection and its action mode.
        tap(image, 600, 650);
        assertNull(MainActivityTest.field(activity, "actionMode"));

        contents.get(2).setLock(true);
        // Taps at 120, 220 and 420 hit f1, f3 and f2; locked f1 still counts as selected, giving
        // three.
        select(image, 120, 220, 420);
        assertEquals(3, contents.countSelected());
        // Copy clears the selection, as the zero count shows.
        contextual(activity, R.id.item_copy);
        assertEquals(0, contents.countSelected());
        select(image, 420);
        contextual(activity, R.id.item_paste);
        // the locked f1 is not copied; the copies go on top
        assertEquals("f2 f3 f3 f2 f1", names(contents));

        select(image, 120, 420);
        // 120 hits locked f1 and 420 the pasted f2 at index 0, so cut removes only that copy.
        contextual(activity, R.id.item_cut);
        // the locked f1 stays though selected
        assertEquals("f3 f3 f2 f1", names(contents));
        select(image, 220);
        // y 220 hits one of the two f3 fields, and delete removes it.
        contextual(activity, R.id.item_delete);
        assertEquals("f3 f2 f1", names(contents));
    }

    static String names(Contents contents) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < contents.size(); i++)
            s.append(i > 0 ? " " : "").append(contents.get(i).getName());
        return s.toString();
    }

    /** A file of the app's files folder, shared through its FileProvider as another app would. */
    Uri shared(String name, String text) throws Exception {
        File file = new File(context.getFilesDir(), name);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        // The uri comes from the FileProvider under PdfProvider.AUTHORITY, as another app would
        // pass it.
        Uri uri = FileProvider.getUriForFile(context, PdfProvider.AUTHORITY, file);
        // the provider answers the name; the stream comes from the shadow resolver
        shadowOf(context.getContentResolver()).registerInputStream(uri,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return uri;
    }

    static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    FilesActivity share(Intent intent) {
        // setClass keeps the action, type and extras while pointing the intent at FilesActivity.
        return Robolectric.buildActivity(FilesActivity.class, intent.setClass(context, FilesActivity.class)).setup().get();
    }

    @Test
    public void sharedImagesAndVideosAreCopiedUnderFreeNames() throws Exception {
        File graphics = new File(context.getExternalFilesDir(null), "g");
        File videos = new File(context.getExternalFilesDir(null), "v");
        graphics.mkdirs();
        videos.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("graphicPath", graphics.getPath()).putString("videoPath", videos.getPath()).commit();
        // A logo.png already sits in graphics, so the shared one must take a free name:
        // logo-1.png.
        FileUtils.writeStringToFile(new File(graphics, "logo.png"), "old", StandardCharsets.UTF_8);

        FilesActivity activity = share(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, shared("logo.png", "png data")));
        waitFor(null, 15000, activity::isFinishing);
        assertEquals("png data", read(new File(graphics, "logo-1.png")));

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(shared("clip.mp4", "mp4 data"));
        uris.add(shared("logo.png", "second"));
        activity = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        waitFor(null, 15000, activity::isFinishing);
        assertEquals("mp4 data", read(new File(videos, "clip.mp4")));
        assertEquals("second", read(new File(graphics, "logo-2.png")));

        // a file that is neither is refused and nothing is copied
        activity = share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, shared("notes.txt", "text")));
        // The refusal message names the file, and the activity then finishes without any further
        // input.
        assertEquals("notes.txt, file not supported",
                ((TextView) activity.findViewById(R.id.files_message)).getText().toString());
        waitFor(null, 15000, activity::isFinishing);
        // 4 = clip.mp4 in videos plus logo.png, logo-1.png and logo-2.png in graphics; notes.txt
        // was not copied.
        assertEquals(4, videos.list().length + graphics.list().length);
    }
}
