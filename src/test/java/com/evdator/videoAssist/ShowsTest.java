package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

/**
 * Shows and items made, renamed and deleted from the start's menu, an item's markup written
 * through the markup dialog and its command builder, kept across a restart and listed as events.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowsTest {

    static MainActivity start(String layout) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("layout", layout).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks a menu item and answers the dialog it opens: a name, or just OK when name is null. */
    static void menu(MainActivity activity, int id, String name) {
        shadowOf(activity).clickMenuItem(id);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name != null) {
            find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        }
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    static String row(RecyclerView list, int position, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 400);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void showWithItemsAndMarkupIsKeptAndListed() {
        MainActivity activity = start("client");
        menu(activity, R.id.action_new_show, "demo");
        menu(activity, R.id.action_new_item, "first");
        menu(activity, R.id.action_new_item, "second");

        // markup of "second", the item just made: typed text and a line from the mp1 command builder
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        idle();
        Dialog markupDialog = ShadowDialog.getLatestDialog();
        EditText markup = markupDialog.findViewById(R.id.markup);
        markup.setText("*tts hello\n*cg title first \\ second");
        markupDialog.findViewById(R.id.addButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_mp1));
        idle();
        Dialog command = ShadowDialog.getLatestDialog();
        ((TextView) command.findViewById(R.id.filename)).setText("missing");
        command.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(markup.getText().toString().contains("\n*mp1 missing"));
        // each of the three command lines is highlighted
        assertEquals(3, markup.getText().getSpans(0, markup.length(), ForegroundColorSpan.class).length);
        markupDialog.findViewById(R.id.backButton).performClick();
        idle();

        // a restart finds the show, both items and the markup, and lists its events; files are
        // looked up locally (not on a remote server) in the phone layout
        activity = start("phone");
        RecyclerView shows = activity.findViewById(R.id.show_recycler_view);
        RecyclerView items = activity.findViewById(R.id.item_recycler_view);
        RecyclerView events = activity.findViewById(R.id.event_recycler_view);
        assertEquals("demo", row(shows, 0, R.id.itemName));
        assertEquals(2, items.getAdapter().getItemCount());
        assertEquals(0, events.getAdapter().getItemCount());
        items.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertEquals("Take tts", row(events, 0, R.id.eventDescription));
        // the backslash inside the cg line separates its fields and does not join the next line
        assertEquals("Open cg", row(events, 1, R.id.eventDescription));
        assertEquals("title not found\nfirst ...", row(events, 1, R.id.eventDetail));
        boolean notFound = false;
        for (int i = 1; i < events.getAdapter().getItemCount(); i++) {
            notFound |= row(events, i, R.id.eventDetail).equals("missing not found");
        }
        assertTrue(notFound);

        // rename asks for the name, delete asks before it deletes
        menu(activity, R.id.action_rename_item, "renamed");
        assertEquals("renamed", row(items, 1, R.id.itemName));
        menu(activity, R.id.action_delete_item, null);
        assertEquals(1, items.getAdapter().getItemCount());
        menu(activity, R.id.action_rename_show, "other");
        assertEquals("other", row(shows, 0, R.id.itemName));
        menu(activity, R.id.action_delete_show, null);
        assertEquals(0, shows.getAdapter().getItemCount());
    }

    @Test
    public void markupTypedBeforeTheScreenTurnsIsKept() {
        start("client");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        menu(controller.get(), R.id.action_new_show, "demo");
        menu(controller.get(), R.id.action_new_item, "first");
        shadowOf(controller.get()).clickMenuItem(R.id.action_edit);
        idle();
        Dialog markupDialog = ShadowDialog.getLatestDialog();
        ((EditText) markupDialog.findViewById(R.id.markup)).setText("*tts hello");
        markupDialog.findViewById(R.id.addButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_add_cam));
        idle();
        // the screen turns with the command builder open: the dialogs close, the markup dialog
        // hands its text back and the new screen lists it
        controller.recreate();
        idle();
        assertEquals("Take tts", row(controller.get().findViewById(R.id.event_recycler_view), 0, R.id.eventDescription));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("markup"));
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("camDialog"));
    }

    /** A long press on the first row, then a move one row down and the lift. */
    static void dragFirstRowDown(RecyclerView list) {
        row(list, 0, R.id.itemName);
        float x = 10;
        float y = list.getChildAt(0).getHeight() / 2f;
        float down = y + list.getChildAt(0).getHeight() + 2;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        for (int step = 0; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (down - y) * step / 4, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, down, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void showsAndItemsDraggedStayInTheirNewPlaces() {
        MainActivity activity = start("client");
        menu(activity, R.id.action_new_show, "a");
        menu(activity, R.id.action_new_show, "b");
        menu(activity, R.id.action_new_item, "x");
        menu(activity, R.id.action_new_item, "y");
        RecyclerView shows = activity.findViewById(R.id.show_recycler_view);
        RecyclerView items = activity.findViewById(R.id.item_recycler_view);
        dragFirstRowDown(shows);
        dragFirstRowDown(items);
        // the selection (show b, item y) follows the moved rows
        assertEquals("b", row(shows, 0, R.id.itemName));
        assertTrue(shows.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals("y", row(items, 0, R.id.itemName));
        assertTrue(items.findViewHolderForAdapterPosition(0).itemView.isActivated());

        activity = start("client");
        shows = activity.findViewById(R.id.show_recycler_view);
        items = activity.findViewById(R.id.item_recycler_view);
        assertEquals("a", row(shows, 1, R.id.itemName));
        assertEquals("y", row(items, 0, R.id.itemName));
        assertEquals("x", row(items, 1, R.id.itemName));
    }
}
