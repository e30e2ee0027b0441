/*
 * Exercises exporting a show to a GitHub-style server and importing it back, reporting a rejected
 * login, and opening the examples, all through MainActivity's menu under Robolectric. setUp starts
 * a local GitHubServer stub built with one user and password and points the app's preferences at
 * its port, and tearDown stops it. Each test fills the Db directly and closes it before the
 * activity starts. It then clicks menu items and polls with waitFor, because the exchange with the
 * server finishes off the main thread.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static com.evdator.videoAssist.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evdator.videoAssist.stub.GitHubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class ShowsGitHubTest {
    /**
     * The Robolectric application context, shared by the preferences, Db and deleteDatabase so
     * they all touch the same storage.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private GitHubServer server;

    @Before
    public void setUp() throws Exception {
        // The stub is built with the pair ann/secret, which the preferences below repeat;
        // wrongPasswordIsReported changes only the stored password to get a refused login.
        server = new GitHubServer("ann", "secret");
        // the remote client layout: these jobs need no video
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layout", "client")
                .putString("gitHubApi", "http://localhost:" + server.getPort())
                .putString("gitHubUsername", "ann").putString("gitHubPassword", "secret").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void exportedShowImportsIntoAnotherProgram() throws Exception {
        Db db = new Db(app);
        db.addShow("Morning");
        db.setShow("Morning");
        db.addItem("Intro");
        db.setItemMarkup("Morning", "Intro", "Welcome\n*cg example Good morning");
        db.addItem("Close");
        db.setItemMarkup("Morning", "Close", "*tts See you & goodbye");
        db.close();
        // setup() runs the activity through create, start and resume, so the export menu item can
        // be clicked at once.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(first.get()).clickMenuItem(R.id.action_export_show);
        // The snackbar text is what shows the export finished; polling it for up to 10 s covers
        // the round trip to the stub.
        waitFor(null, 10000, () -> "Morning exported to GitHub".equals(snackbar(first.get())));
        first.pause().stop().destroy();
        // Deleting the database after the first activity is gone leaves the show only on the
        // server, so the second activity can get it back only by importing.
        app.deleteDatabase("video_assist.db");

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(second).clickMenuItem(R.id.action_import_show);
        // The import lists the server's shows in an alert dialog; exactly one entry is expected,
        // the show exported above.
        waitFor(null, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.list);
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        Db imported = new Db(app);
        // The import writes in the background, so a fresh Db is polled until the show holds both
        // items. The checks below confirm that the order, the newline and the ampersand came
        // through unchanged, looking items up both by index and by name.
        waitFor(null, 10000, () -> imported.itemCount("Morning") == 2);
        assertEquals("Intro", imported.getItemName("Morning", 0));
        assertEquals("Welcome\n*cg example Good morning", imported.getItemMarkup("Morning", 0));
        assertEquals("*tts See you & goodbye", imported.getItemMarkup("Morning", "Close"));
        imported.close();
    }

    @Test
    public void wrongPasswordIsReported() throws Exception {
        // Only the password differs from setUp, so the failure message has to come from the server
        // refusing the login.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gitHubPassword", "guess").commit();
        Db db = new Db(app);
        db.addShow("Evening");
        db.close();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_export_show);
        waitFor(null, 10000, () -> "Export to GitHub failed: check user and password".equals(snackbar(activity)));
    }

    @Test
    public void examplesCopyAndTheirPageOpensInTheCg() throws Exception {
        // The phone layout replaces setUp's client layout, so this activity has the video views
        // that the client layout leaves out.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layout", "phone").commit();
        Db db = new Db(app);
        db.addShow("Examples");
        db.setShow("Examples");
        db.addItem("Page");
        db.setItemMarkup("Examples", "Page", "*cg example");
        db.close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        shadowOf(first).clickMenuItem(R.id.action_examples);
        // Choosing the examples recreates the activity; the controller then hands back a new
        // instance, which is what this wait detects.
        waitFor(null, 10000, () -> controller.get() != first);
        MainActivity recreated = controller.get();
        VideoSurfaceView view = recreated.findViewById(R.id.glview);
        // The renderer is a private field of the view, read by reflection; its cgTexture can still
        // be null here, so the next wait holds until it exists.
        GLVideoRenderer renderer = ReflectionHelpers.getField(view, "renderer");
        waitFor(null, 10000, () -> renderer.cgTexture != null);
        recreated.findViewById(R.id.takeButton).performClick();
        // The take button fires the selected item's "*cg example" event, and the wait passes once
        // the CG plane reports the page open.
        waitFor(null, 10000, () -> renderer.cgTexture.isOpen());
    }

    private static String snackbar(Activity activity) {
        // Returns null while no snackbar is shown, so the waits above keep polling instead of
        // failing on a missing view.
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
