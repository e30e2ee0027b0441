/*
 * Builds one event bus at startup, registers itself and, where the layout has one, the video
 * surface view on it, and hands the same bus to Events and RemoteControl. The show and item lists
 * are two NameAdapter subclasses that read from and reorder Db directly; picking a show selects
 * its first item, whose markup Events parses into the event list. A main-thread handler runs
 * autoRun every 100 ms, and autoRun calls the same take() as the take button. GitHub export and
 * import run their network calls on new threads and return to the UI thread to report, show
 * dialogs or store shows. onDestroy stops the loop before it tears down the view, remote control,
 * NSD and Db.
 */
package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.xmlpull.v1.XmlPullParser;

import uk.co.senab.bitmapcache.BitmapLruCache;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * The program's start. It makes the event bus and the parts that share it, shows the mixer view
 * (except in the remote client layout), the shows, the items of the current show and the event
 * list of the current item, and steps through the events by the take button or on their own.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Also the sender name on the PREVIEW messages that the source buttons post.
     */
    private static final String TAG = "MainActivity";
    /**
     * The user's GitHub repository that holds exported shows, one file <show>.xml each.
     */
    private static final String REPOSITORY = "videoAssistShows";

    /**
     * Content views by Preferences.layout(): TABLET, PHONE, REMOTE_SERVER, REMOTE_CLIENT.
     */
    private static final int[] LAYOUTS = {R.layout.activity_tablet_main, R.layout.activity_phone_main,
            R.layout.activity_remote_server_main, R.layout.activity_remote_client_main};

    /**
     * The one bus for this activity; it is registered here so that rxMessage receives every Msg
     * posted on it.
     */
    private EventBus eventBus;
    private Db db;
    /**
     * An in-memory cache sized from the heap, shared by the video view and the markup dialog.
     */
    private BitmapLruCache cache;
    /**
     * Stays null unless NSD is on in the preferences, and is passed on as null in that case.
     */
    private NsdHelper nsdHelper;
    /**
     * Null when the chosen layout has no glview, so every use is guarded.
     */
    private VideoSurfaceView videoSurfaceView;
    private Events events;
    /**
     * Null unless Bluetooth is on; the Bluetooth menu actions check this before they act.
     */
    private RemoteControl remoteControl;
    private NameAdapter shows;
    private NameAdapter items;
    /**
     * Bound to the main looper, so autoRun and take() run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The source last selected for the preview by an item-17 message; 3 (camera) as in
     * GLVideoRenderer.
     */
    private volatile int previewSource = Msg.CAM;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences preferences = new Preferences(this);
        // The path preferences get their folders before any later startup step can read them.
        makeFolder("videoPath", "video");
        makeFolder("graphicPath", "graphics");

        if (preferences.useNsd()) {
            nsdHelper = new NsdHelper(this, "VideoAssist", "_http._tcp.", 8080,
                    preferences.groupName(), preferences.userName());
            nsdHelper.registerService();
            nsdHelper.discoverServices();
        }

        // The index comes from the preferences; a value outside 0..3 would throw here.
        setContentView(LAYOUTS[preferences.layout()]);
        setSupportActionBar(findViewById(R.id.toolbar));

        eventBus = new EventBus();
        eventBus.register(this);
        Files files = new Files(this, nsdHelper);
        db = new Db(this);
        cache = new BitmapLruCache.Builder(this).setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize().build();

        videoSurfaceView = findViewById(R.id.glview);
        // findViewById gives null when the layout lacks glview; then the view is neither
        // initialised nor registered on the bus.
        if (videoSurfaceView != null) {
            videoSurfaceView.init(eventBus, cache, nsdHelper, files);
            eventBus.register(videoSurfaceView);
        }
        events = new Events(this, files, findViewById(R.id.event_recycler_view), eventBus);
        if (preferences.useBluetooth()) {
            remoteControl = new RemoteControl(this, db, eventBus);
        }

        shows = new NameAdapter(findViewById(R.id.show_recycler_view)) {
            // Counts and names are read from Db on every call, so a notify is all the list needs
            // to show changes.
            int count() { return db.showCount(); }
            String name(int i) { return db.getShowName(i); }
            void picked(int i) { pickShow(i); }
            void swap(int i, int j) { db.swapShows(i, j); }
        };
        items = new NameAdapter(findViewById(R.id.item_recycler_view)) {
            // With no current show the item list reports zero rows and never asks Db for item
            // names.
            int count() { return db.getShow() == null ? 0 : db.itemCount(); }
            String name(int i) { return db.getItemName(i); }
            void picked(int i) { pickItem(i); }
            void swap(int i, int j) { db.swapItems(i, j); }
        };
        // Both adapters and events must exist before this call, because pickShow selects a row and
        // pickItem loads that item's events.
        pickShow(0);

        findViewById(R.id.takeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                take();
            }
        });
        // phone layout: the source whose controls the graticule shows, 9 all of them
        int[] buttons = {R.id.camButton, R.id.mp1Button, R.id.mp2Button, R.id.cgButton, R.id.multiViewButton};
        // Parallel to buttons: the button at index i posts sources[i].
        int[] sources = {Msg.CAM, Msg.MP1, Msg.MP2, Msg.CG, Msg.MULTIVIEW};
        for (int i = 0; i < buttons.length; i++) {
            View button = findViewById(buttons[i]);
            final int source = sources[i];
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Posted on the shared bus, so this activity's own rxMessage also stores
                        // the source in previewSource.
                        eventBus.post(new Msg(TAG, source, Msg.PREVIEW));
                    }
                });
            }
        }
        // Started last, once events exists; autoRun reposts itself until onDestroy removes it.
        handler.post(autoRun);
    }

    /**
     * Stores a folder under the app's path for a path preference that has none yet.
     */
    private void makeFolder(String key, String name) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Only an empty or unset preference gets a default, so a folder the user chose is kept.
        // For example, an empty videoPath becomes the folder "video" under Utils.appPath.
        if (settings.getString(key, "").isEmpty()) {
            File folder = new File(Utils.appPath(this), name);
            folder.mkdirs();
            settings.edit().putString(key, folder.getPath()).apply();
        }
    }

    /**
     * Volatile because rxMessage can write it on whichever thread posted the message, while
     * another thread reads it here.
     */
    public int getPreviewSource() {
        return previewSource;
    }

    private void take() {
        // The button and autoRun both come here, so a manual take of the last event ends auto mode
        // as well.
        if (events.take() == Events.LAST) {
            events.cancelAutoMode();
        }
    }

    /**
     * While auto mode is on, fires the selected event at once when it is an assumed take (an open
     * step), else once the time since the last timed take reaches its trigger time; the last
     * event ends auto mode.
     */
    private final Runnable autoRun = new Runnable() {
        @Override
        public void run() {
            if (events.autoModeActive()) {
                long trigger = events.triggerTime();
                // Because && binds tighter than ||, a negative trigger time never fires on time,
                // and only an assumed take moves on. With trigger 2000 and elapsed 2100 the event
                // fires.
                if (events.assumedTakeRequired() || trigger >= 0 && events.elapsedTime() >= trigger) {
                    take();
                }
            }
            // Reposted whether or not auto mode is on, so the loop takes effect as soon as auto
            // mode is switched on.
            handler.postDelayed(this, 100);
        }
    };

    private void pickShow(int index) {
        // Db holds the current show by name; the item adapter and the markup lookups that follow
        // read from it.
        db.setShow(db.getShowName(index));
        shows.select(index);
        pickItem(0);
    }

    private void pickItem(int index) {
        items.select(index);
        // With no show or no stored markup, parseMarkup gets an empty string and never null.
        String markup = db.getShow() == null ? null : db.getItemMarkup(index);
        events.parseMarkup(markup == null ? "" : markup, db.getShow());
    }

    private void editMarkup() {
        final String show = db.getShow();
        // Captured now so that the accept callback saves to the item that was open when the dialog
        // was shown, even if the selection changes meanwhile.
        final int index = items.selected;
        final String item = show == null ? null : db.getItemName(index);
        if (item == null) {
            return;
        }
        String markup = db.getItemMarkup(index);
        MarkupDialog dialog = new MarkupDialog(show, item, markup == null ? "" : markup, nsdHelper, cache);
        dialog.setOnContentAccepted(new MarkupDialog.AcceptedCallback() {
            @Override
            public void accepted(String text) {
                db.setItemMarkup(show, item, text);
                // Parses the saved text again so the event list shows the edit.
                pickItem(index);
            }
        });
        dialog.show(getSupportFragmentManager(), "markup");
    }

    @Subscribe
    public void rxMessage(final Msg msg) {
        // A PREVIEW message from any sender, including this activity's own buttons, sets
        // previewSource to the message's device.
        if (msg.item() == Msg.PREVIEW) {
            previewSource = msg.device();
        } else if (msg.device() == Msg.UI && msg.item() == Msg.REFRESH) {
            // a show imported from the remote peer
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shows.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.tablet_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions that need a current show or an item test for it in their else-if; without one
        // they fall through to super.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.action_graphics) {
            startActivity(new Intent(this, GraphicsActivity.class));
        } else if (id == R.id.action_edit) {
            editMarkup();
        } else if (id == R.id.action_new_show) {
            new InputDialog(this, "New show", new InputDialog.Callback() {
                public void response(String name) {
                    if (name != null && db.addShow(name)) {
                        // Selects count - 1 on the assumption that addShow appends the new show
                        // last; when addShow returns false the selection stays.
                        pickShow(db.showCount() - 1);
                    }
                }
            });
        } else if (id == R.id.action_rename_show && db.getShow() != null) {
            new InputDialog(this, "Rename show " + db.getShow(), new InputDialog.Callback() {
                public void response(String name) {
                    // shows.selected is read when the user answers, not when the dialog opened.
                    if (name != null && db.renameShow(shows.selected, name)) {
                        pickShow(shows.selected);
                    }
                }
            });
        } else if (id == R.id.action_delete_show && db.getShow() != null) {
            new AlertBox(this, "Delete show", "Delete " + db.getShow() + "?", new AlertBox.Callback() {
                public void response(boolean yes) {
                    if (yes && db.deleteShow(shows.selected)) {
                        // After a delete the first show is selected, which also reloads its first
                        // item.
                        pickShow(0);
                    }
                }
            });
        } else if (id == R.id.action_new_item && db.getShow() != null) {
            new InputDialog(this, "New item", new InputDialog.Callback() {
                public void response(String name) {
                    if (name != null && db.addItem(name)) {
                        // As with shows, the new item is taken to be the last one.
                        pickItem(db.itemCount() - 1);
                    }
                }
            });
        } else if (id == R.id.action_rename_item && items.count() > 0) {
            new InputDialog(this, "Rename item " + db.getItemName(items.selected), new InputDialog.Callback() {
                public void response(String name) {
                    if (name != null && db.renameItem(items.selected, name)) {
                        pickItem(items.selected);
                    }
                }
            });
        } else if (id == R.id.action_delete_item && items.count() > 0) {
            new AlertBox(this, "Delete item", "Delete " + db.getItemName(items.selected) + "?", new AlertBox.Callback() {
                public void response(boolean yes) {
                    if (yes && db.deleteItem(items.selected)) {
                        pickItem(0);
                    }
                }
            });
        } else if (id == R.id.action_bluetooth && remoteControl != null) {
            remoteControl.connect();
        } else if (id == R.id.bluetooth_import_show && remoteControl != null) {
            remoteControl.importShow();
        } else if (id == R.id.action_export_show && db.getShow() != null) {
            exportShow();
        } else if (id == R.id.action_import_show) {
            importShow();
        } else if (id == R.id.action_examples) {
            // copies the example pages to the graphics folder, then recreates the activity
            new CopyAssets(this, "", new Preferences(this).graphicsPath() + File.separator, null);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A client for the user's account at pref gitHubApi, GitHub's own API by default.
     */
    private GitHub gitHub() {
        // Built afresh on each call from the current preferences, so changes in the settings apply
        // to the next export or import.
        Preferences preferences = new Preferences(this);
        return new GitHub(preferences.gitHubApi(), preferences.gitHubUser(), preferences.gitHubPassword());
    }

    /**
     * Writes the current show to REPOSITORY, made first when the user has none; an earlier
     * export of the show is replaced. The outcome is reported in a snackbar.
     */
    private void exportShow() {
        final String show = db.getShow();
        final String markup = db.getShowMarkup(show);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the new thread because every GitHub call here goes over the network.
                GitHub gitHub = gitHub();
                String file = show + ".xml";
                int exists = gitHub.repositoryExists(REPOSITORY);
                String sha = exists == GitHub.EXISTS ? gitHub.getSha(REPOSITORY, file) : null;
                // When the repository exists, the file is updated with its sha, or created when
                // getSha found none. When the repository is NOTFOUND, it is created and the file
                // uploaded without a sha. Any other result, or any step that fails, short-circuits
                // to false.
                boolean done = (exists == GitHub.EXISTS || exists == GitHub.NOTFOUND
                        && gitHub.createRepository(REPOSITORY, "Video assist shows"))
                        && (sha == null ? gitHub.uploadFile(REPOSITORY, file, markup)
                        : gitHub.uploadFile(REPOSITORY, file, markup, sha));
                // Every failure, whatever its cause, gives the same message.
                report(done ? show + " exported to GitHub" : "Export to GitHub failed: check user and password");
            }
        }).start();
    }

    /**
     * Can be called from any thread; the snackbar is always shown on the UI thread.
     */
    private void report(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UiThread.snackbar(MainActivity.this, text);
            }
        });
    }

    /**
     * Lists the shows in REPOSITORY (list export_dialog); the one picked is downloaded and stored.
     */
    private void importShow() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> files = gitHub().listFiles(REPOSITORY);
                // Null stands for a failed listing; an empty list still opens an empty dialog.
                if (files == null) {
                    report("Import from GitHub failed: check user and password");
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayAdapter<String> names = new ArrayAdapter<>(MainActivity.this, android.R.layout.simple_list_item_1);
                        for (String file : files) {
                            // Only the last path segment is shown, so "dir/Show.xml" appears as
                            // "Show.xml", while files keeps the full path used for the download.
                            names.add(file.substring(file.lastIndexOf('/') + 1));
                        }
                        View view = getLayoutInflater().inflate(R.layout.export_dialog, null);
                        ListView list = view.findViewById(android.R.id.list);
                        list.setAdapter(names);
                        final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Import show (GitHub)").setView(view).setNegativeButton("Cancel", null).show();
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                                dialog.dismiss();
                                // The names were added in the order of files, so the clicked
                                // position indexes the same entry.
                                downloadShow(files.get(position));
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private void downloadShow(final String uri) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String xml = gitHub().downloadFile(uri);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stored on the UI thread because storeShow may open a dialog and updates
                        // the adapters.
                        storeShow(xml);
                    }
                });
            }
        }).start();
    }

    /**
     * Stores a show as Db.getShowMarkup writes it: a show element named after the show holding
     * one item element (name, markup) per item. A show of that name is replaced if the user agrees.
     */
    private void storeShow(String xml) {
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<String> markups = new ArrayList<>();
        String show = null;
        try {
            XmlPullParser p = Xml.newPullParser();
            // A null download makes this constructor throw inside the try, which shows the failure
            // snackbar.
            p.setInput(new StringReader(xml));
            for (int event = p.getEventType(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
                // When several show elements appear, the last name wins; with none, show stays
                // null.
                if (event == XmlPullParser.START_TAG && p.getName().equals("show")) {
                    show = p.getAttributeValue(null, "name");
                } else if (event == XmlPullParser.START_TAG && p.getName().equals("item")) {
                    names.add(p.getAttributeValue(null, "name"));
                    // nextText reads the item's text and leaves the parser on its end tag, so the
                    // loop moves on to the next element.
                    markups.add(p.nextText());
                }
            }
        } catch (Exception e) {
            UiThread.snackbar(this, "Import from GitHub failed");
            return;
        }
        // Copied to a final local for the callback.
        final String name = show;
        if (db.showExists(name)) {
            new AlertBox(this, "Show already exists", "Overwrite " + name + "?", new AlertBox.Callback() {
                public void response(boolean yes) {
                    if (yes) {
                        // The existing show row is kept; only its items are replaced.
                        db.deleteItems(name);
                        addItems(name, names, markups);
                    }
                }
            });
        } else {
            db.addShow(name);
            addItems(name, names, markups);
        }
    }

    private void addItems(String show, ArrayList<String> names, ArrayList<String> markups) {
        // names and markups were filled in pairs, so their sizes always match.
        for (int i = 0; i < names.size(); i++) {
            db.addItem(show, names.get(i), markups.get(i));
        }
        // Selects the imported show by its name, which also loads its first item.
        pickShow(db.getShowIndex(show));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoSurfaceView != null) {
            videoSurfaceView.onResume();
        }
    }

    @Override
    protected void onPause() {
        // The view is paused before super.onPause runs.
        if (videoSurfaceView != null) {
            videoSurfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removed first, so that autoRun cannot fire a take while the parts below are being torn
        // down.
        handler.removeCallbacks(autoRun);
        if (videoSurfaceView != null) {
            videoSurfaceView.destroy();
        }
        if (remoteControl != null) {
            remoteControl.stop();
        }
        if (nsdHelper != null) {
            nsdHelper.close();
        }
        // Closed last, after the remote control that was given db has stopped.
        db.close();
        super.onDestroy();
    }

    /**
     * A list of names (rows item_view) with one selected row; a tap picks a row, a row dragged
     * up or down swaps places with each row it passes and the selection follows it.
     */
    private abstract class NameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The highlighted row's adapter index; it is not checked against count().
         */
        int selected;

        NameAdapter(RecyclerView view) {
            view.setLayoutManager(new LinearLayoutManager(MainActivity.this));
            view.setAdapter(this);
            // Only vertical drags are handled; no swipe directions are set, so onSwiped is never
            // needed.
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
                @Override
                public boolean onMove(RecyclerView view, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    int i = from.getAdapterPosition();
                    int j = to.getAdapterPosition();
                    swap(i, j);
                    // The selection follows the row on the move. With selected 2, moving row 2 to
                    // 3 makes selected 3; moving row 3 to 2 makes it 3 as well, because the
                    // selected row was pushed down.
                    selected = selected == i ? j : selected == j ? i : selected;
                    // Only the moved rows are animated; the number labels stay stale until
                    // clearView rebinds every row.
                    notifyItemMoved(i, j);
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                }

                @Override
                public void clearView(RecyclerView view, RecyclerView.ViewHolder holder) {
                    super.clearView(view, holder);
                    // the row numbers and highlight after the drag
                    notifyDataSetChanged();
                }
            }).attachToRecyclerView(view);
        }

        abstract int count();
        abstract String name(int i);
        abstract void picked(int i);
        abstract void swap(int i, int j);

        void select(int i) {
            // Rebinds all rows so the old highlight is cleared and the new one is drawn.
            selected = i;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view, parent, false);
            // An empty anonymous subclass, because RecyclerView.ViewHolder cannot be created
            // directly.
            final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row) {};
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it stays correct after drags.
                    picked(holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            ((TextView) holder.itemView.findViewById(R.id.itemNumber)).setText(String.valueOf(i + 1));
            ((TextView) holder.itemView.findViewById(R.id.itemName)).setText(name(i));
            // The activated state is what draws the highlight of the selected row.
            holder.itemView.setActivated(i == selected);
        }

        @Override
        public int getItemCount() {
            return count();
        }
    }
}
