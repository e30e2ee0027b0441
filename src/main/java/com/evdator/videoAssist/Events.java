/*
 * Builds a cue list from parsed markup and plays it out: parseMarkup turns each parameter map
 * delivered by a Parser into one or more Event entries, each holding an ordered list of Msg
 * objects, and the inner Adapter shows those entries in a RecyclerView. Playing an event posts its
 * messages on the shared EventBus, either when a row is tapped or when take() steps through the
 * list in order. The adapter's selection indices, the autoMode flag, takeTime and currentDevice
 * are shared state. postEvent writes them, and triggerTime, elapsedTime and assumedTakeRequired
 * read them back for the caller. parseMarkup clears the list and moves the selection back to the
 * first row, so it has to run before a list is played.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds the event list, the RecyclerView and its adapter. Every play-out path ends in
 * Adapter.postEvent, which keeps the bus traffic, the timer and the current-device record in step
 * with each other.
 */
public class Events  {
    /**
     * Used as the sender tag of every Msg built in this class, including those created through
     * Event.add.
     */
    public final static String TAG = "Events";

    private final Context context;
    private final Files files;
    private final Adapter adapter;
    private final RecyclerView recyclerView;
    private final EventBus eventBus;

    /**
     * Milliseconds taken from System.nanoTime when an event with runTimer set was last posted. The
     * value -1 means no timer is running, and elapsedTime then reports -1 as well.
     */
    private long takeTime = -1;

    /**
     * Returned by take() when it has just posted the final event and wrapped back to the first
     * row. Integer.MAX_VALUE cannot collide with a real row index.
     */
    public static int LAST = Integer.MAX_VALUE;

    /**
     * Binds the events list to rows and owns the selection. Both manual clicks and take() move the
     * highlight here and post events through postEvent.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {

        /**
         * currentSelection is the highlighted row and also the event that the next take() posts.
         * previousSelection is only kept so the old row can be redrawn without its highlight.
         */
        private int currentSelection;
        private int previousSelection;

        /**
         * A manual click leaves auto mode and clears the timer before anything is posted, so
         * triggerTime and elapsedTime stop reporting the old auto sequence. It then redraws just
         * the two affected rows and plays the clicked event at once. This differs from select,
         * which only moves the highlight.
         */
        private void onItemHolderClick(ViewHolder viewHolder) {
            cancelAutoMode();
            previousSelection = currentSelection;
            currentSelection = viewHolder.getAdapterPosition();

            notifyItemChanged(previousSelection);
            notifyItemChanged(currentSelection);

            postEvent(currentSelection);

            // The context must be a MainActivity here; any other Context throws ClassCastException
            // at this cast.
            int src = ((MainActivity) context).getPreviewSource();
            int preview = events.get(currentSelection).getPreview();
            // An event with preview -1 asks for no preview change. Otherwise a PREVIEW message is
            // posted only when the preview shows another source and is not in multiview.
            if (preview != -1) {
                if ((src != preview) && (src != Msg.MULTIVIEW)) {
                    eventBus.post(new Msg(TAG, preview, Msg.PREVIEW));
                }
            }
        }

        /**
         * The row is inflated with attachToRoot false because RecyclerView attaches the returned
         * view itself.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);

            View view = layoutInflater.inflate(R.layout.event_view, viewGroup, false);

            return new ViewHolder(view);
        }

        /**
         * position indexes straight into events, so the list and getItemCount must agree whenever
         * the adapter is notified.
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Event event = events.get(position);
            viewHolder.bindItem(event);
        }

        @Override
        public int getItemCount() {
            return events.size();
        }

        /**
         * Moves the highlight without posting anything. notifyDataSetChanged rebinds every row,
         * because bindItem decides each row's background from currentSelection.
         */
        public void select(int n) {
            previousSelection = currentSelection;
            currentSelection = n;
            adapter.notifyDataSetChanged();
        }

        /**
         * Posts all of event n's messages in list order. Holding the adapter's monitor keeps two
         * postEvent calls from interleaving their messages. With a non-empty list, n must be a
         * valid index; with an empty list nothing happens.
         */
        public void postEvent(int n) {
            synchronized (this) {
                int i;

                if (!events.isEmpty()) {

                    List<Msg> msgs = events.get(n).messages;
                    for (i = 0; i < msgs.size(); i++) {
                        Msg msg = msgs.get(i);
                        eventBus.post(msg);
                        // Each TAKE message records which source is now on output. MP1, MP2 and CG
                        // are stored as they are, and all three camera ids collapse to CAM.
                        // assumedTakeRequired compares against this value later.
                        if (msg.item() == Msg.TAKE) {
                            switch (msg.device()) {
                                case Msg.MP1:
                                case Msg.MP2:
                                case Msg.CG:  // Assuming cg select
                                    currentDevice = msg.device();
                                    break;
                                case Msg.CAM:
                                case Msg.FRONT_CAM:
                                case Msg.BACK_CAM:  // Assuming cam open
                                    currentDevice = Msg.CAM;
                                    break;
                            }
                        }
                    }

                    // runTimer is true for take events built without an "at" time, so elapsedTime
                    // counts from the moment such an event was played.
                    if (events.get(n).getRunTimer()) {
                        takeTime = System.nanoTime() / 1000 / 1000;
                    }
                }
            }
        }

        /**
         * Posts the highlighted event, then advances the highlight. For example, with three events
         * and the selection at 1, event 1 is posted and the method returns 2. With the selection
         * at 2, event 2 is posted, the index becomes 3, which is not below 3, so the selection
         * wraps to 0 and LAST is returned.
         */
        public int take() {
            int i;
            postEvent(currentSelection);
            previousSelection = currentSelection;
            currentSelection = currentSelection + 1;
            // For the new row, a preview switch is requested in the same way as on a click, so the
            // next event can be shown before it is taken.
            if (currentSelection < getItemCount()) {
                notifyItemChanged(previousSelection);
                notifyItemChanged(currentSelection);
                recyclerView.scrollToPosition(currentSelection);
                int preview = events.get(currentSelection).getPreview();
                if (preview != -1) {
                    int src = ((MainActivity) context).getPreviewSource();
                    if ((src != preview) && (src != Msg.MULTIVIEW)) {
                        eventBus.post(new Msg(TAG, preview, Msg.PREVIEW));
                    }
                }
                i = currentSelection;
            }
            else {
                // Wrapping to 0 re-arms the list for another pass. Callers tell the end of a pass
                // apart by the LAST return value, not by the index.
                currentSelection = 0;
                notifyItemChanged(previousSelection);
                notifyItemChanged(currentSelection);
                recyclerView.scrollToPosition(currentSelection);
                i = LAST;
            }
            return i;
        }

        /**
         * Each row's own view is the click target, and every click is forwarded to
         * onItemHolderClick.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private final TextView eventDetail;
            private final TextView eventDescription;
            private final TextView eventNumber;
            private final View layout;

            public ViewHolder(View view) {
                super(view);
                itemView.setOnClickListener(this);
                layout = view;
                eventNumber = (TextView) view.findViewById(R.id.eventNumber);
                eventDescription = (TextView) view.findViewById(R.id.eventDescription);
                eventDetail = (TextView) view.findViewById(R.id.eventDetail);
            }

            /**
             * The row number shown is 1-based, so position 0 displays "1". The detail text gets a
             * separate color when the event is flagged as an error, such as a missing file.
             */
            public void bindItem(Event event) {
                eventNumber.setText(String.valueOf(getAdapterPosition() + 1));
                eventDescription.setText(event.getDescription());
                if (event.getError()) {
                    eventDetail.setTextColor(0xffff0000);
                }
                else {
                    eventDetail.setTextColor(0xff808080);
                }
                eventDetail.setText(event.getDetail());

                // The highlight is decided at bind time only, so any change to currentSelection
                // needs a notify call to become visible.
                if (currentSelection == getAdapterPosition()) {
                    layout.setBackgroundColor(0x7fbbdefb);
                }
                else {
                    layout.setBackgroundColor(0xffffffff);
                }
            }

            @Override
            public void onClick(View view) {
                onItemHolderClick(this);
            }
        }

    }

    /**
     * One row of the cue list. It holds a fixed description, flags set at construction, an ordered
     * message list, and mutable detail, error, preview and trigger values filled in by
     * parseMarkup.
     */
    public static class Event {
        private final String description;
        /**
         * assumedTake is set on the "Open" events that load a source; assumedTakeRequired returns
         * it when no message of the event targets the device already on output.
         */
        private final boolean assumedTake;
        private final boolean runTimer;
        /**
         * Messages are posted in the order they were added, so the order of add calls in
         * parseMarkup decides the order the bus sees, for example LEVEL before TAKE.
         */
        private final List<Msg> messages = new ArrayList<>();
        /**
         * triggerTime is in milliseconds from an "at" or "to" parameter, and -1 when none was
         * given. preview holds a device id, or -1 for no preview change.
         */
        private long triggerTime;
        private int preview;
        private String detail;
        private boolean error;

        public Event(String description, boolean assumedTake, boolean runTimer) {
            this.description = description;
            this.assumedTake = assumedTake;
            this.runTimer = runTimer;
            this.triggerTime = -1;
            this.preview = -1;
            this.detail = "";
            this.error = false;
        }

        public String getDescription() {
            return description;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * Appends a line instead of replacing the text. For example, setDetail("front") and then
         * setDetail("zoom 5") gives "front\nzoom 5", because the separator is only added once the
         * text is non-empty.
         */
        public void setDetail(String detail) {
            if (this.detail.isEmpty()) {
                this.detail = this.detail + detail;
            }
            else {
                this.detail = this.detail + "\n" + detail;
            }
        }

        public boolean getError() {
            return this.error;
        }

        public void setError(boolean error) {
            this.error = error;
        }

        public void setPreview (int n) {
            this.preview = n;
        }

        public int getPreview () { return this.preview; }

        public boolean getAssumedTake () { return this.assumedTake; }

        public boolean getRunTimer () { return this.runTimer; }

        public long getTriggerTime () { return this.triggerTime; }

        public void setTriggerTime (long time) { this.triggerTime = time; }

        /**
         * The add overloads each wrap their arguments in a new Msg tagged with TAG and append it
         * to this event's message list.
         */
        public void add(int dev, int item) {
            messages.add(new Msg(TAG, dev, item));
        }

        public void add(int dev, int item, long value) {
            messages.add(new Msg(TAG, dev, item, value));
        }

        public void add(int dev, int item, String value) {
            messages.add(new Msg(TAG, dev, item, value));
        }

        public void add(int dev, int item, String value, long lValue) {
            messages.add(new Msg(TAG, dev, item, value, lValue));
        }

        public void add(int dev, int item, String value, long lValue, Map<String, String> map) {
            messages.add(new Msg(TAG, dev, item, value, lValue, map));
        }
    }

    /**
     * Rebuilt in place by parseMarkup. The adapter reads it directly, so it is cleared and
     * refilled, never replaced.
     */
    private final List<Event> events = new ArrayList<>();

    /**
     * fn holds the filename predicted by Files, or the record filename, for the tag being parsed;
     * null means none, or not found. f1 holds the first extra word parameter of that tag.
     */
    private String fn;
    private String f1;

    /**
     * Switches for the tag being parsed. Each is true only when its key is present in the
     * parameter map, and all are reset at the start of every callback.
     */
    private boolean front;
    private boolean back;
    private boolean loop;
    private boolean video;
    private boolean audio;
    private boolean key;
    private boolean on;
    private boolean off;
    private boolean awbl;
    private boolean ael;
    private boolean notFound;

    /**
     * Numeric parameters of the tag being parsed. Times are in milliseconds, and -1 marks a value
     * that is absent or could not be parsed.
     */
    private long to;
    private long at;
    private long from;
    private long page;
    private long level;
    private long zoom;
    private long mix;

    /**
     * autoMode is set by take() and cleared by a click or cancelAutoMode; triggerTime reports -1
     * while it is off. currentDevice is the source of the last TAKE posted, or -1 before any take.
     */
    private boolean autoMode = false;
    private int currentDevice = -1;

    /**
     * Installs a vertical LinearLayoutManager and the adapter, so the list is ready to show once
     * parseMarkup fills it.
     */
    public Events(Context context, Files files, RecyclerView rv, EventBus eventBus) {
        this.context = context;
        this.files = files;
        this.recyclerView = rv;
        this.eventBus = eventBus;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(layoutManager);
        this.adapter = new Adapter();
        this.recyclerView.setAdapter(this.adapter);
     }

    public void select(int n) {
        this.adapter.select(n);
    }

    /**
     * Highlights and scrolls to the final row without posting it. With an empty list this selects
     * -1, which matches no row.
     */
    public void gotoLastEvent() {
        this.adapter.select(this.adapter.getItemCount() - 1);
        this.recyclerView.scrollToPosition(this.adapter.getItemCount() - 1);
    }

    /**
     * Replaces the list with events built from markup, then resets the selection to the first row.
     * location is handed to the Parser together with the markup.
     */
    void parseMarkup(String markup, String location) {

        // Cleared before parsing so events from an earlier markup cannot mix with the new list.
        events.clear();

        Parser parser = new Parser();

        // Runs once for each parameter map the parser delivers. A single map may append zero to
        // three events, for example "Open cg", "Take super" and "Loose super".
        parser.setCallback(new Parser.ParserCallback() {

            @Override
            public void callback(Map<String, String> xparams) {
                String command;
                String filename;

                // These switches and numbers are instance fields shared by every callback, so they
                // are reset here; without this a switch or value from one tag would carry over
                // into the next.
                audio = false;
                video = false;
                key = false;
                awbl = false;
                ael = false;
                loop = false;
                on = false;
                off = false;
                notFound = false;

                fn = null;

                front = false;
                back = false;

                page = -1;
                at = -1;
                to = -1;
                from = -1;
                level = -1;
                zoom = -1;
                mix = -1;

                // Map.get returns null for an absent key. A null command adds no events, and a
                // null filename skips the "Open" step of each command.
                command = xparams.get("command");
                filename = xparams.get("filename");
                f1 = xparams.get("f1");

                // Parse ellapsed time parameters

                try {
                    // parseTime throws on a missing or malformed value (null, no colon, or out of
                    // range), and each catch turns that into -1, meaning "not given".
                    at = parseTime(xparams.get("at"));
                } catch (Exception e) {
                    at = -1;
                }

                try {
                    to = parseTime(xparams.get("to"));
                } catch (Exception e) {
                    to = -1;
                }

                try {
                    from = parseTime(xparams.get("from"));
                } catch (Exception e) {
                    from = -1;
                }

                // Parse switches

                if (xparams.get("front") != null) { front = true; }
                // A switch is set by the mere presence of its key, whatever value it carries, in
                // the same way as front.
                if (xparams.get("back") != null) { back = true; }
                if (xparams.get("video") != null) { video = true; }
                if (xparams.get("audio") != null) { audio = true; }
                if (xparams.get("loop") != null) { loop = true; }

                // Parse integer parameters

                try {
                    // Long.parseLong throws NumberFormatException for null or non-numeric text, so
                    // an absent value ends up as -1 through the catch.
                    level = Long.parseLong(xparams.get("level"));
                } catch (Exception e) {
                    level = -1;
                }

                try {
                    zoom = Long.parseLong(xparams.get("zoom"));
                } catch (Exception e) {
                    zoom = -1;
                }

                try {
                    mix = Long.parseLong(xparams.get("mix"));
                } catch (Exception e) {
                    mix = -1;
                }

                // Parse super
                if (xparams.get("key") != null) { key = true; }

                // Parse camera AWB/AE lock
                if (xparams.get("awbl") != null) { awbl = true; }
                if (xparams.get("ael") != null) { ael = true; }

                // Parse page (for cg commands)
                try {
                    // page is 1-based in the markup and only used by "*cg"; -1 means no page was
                    // given.
                    page = Long.parseLong(xparams.get("page"));
                } catch (Exception e) {
                    page = -1;
                }

                // Parse on/off (for record command)
                if (xparams.get("on") != null) { on = true; }
                if (xparams.get("off") != null) { off = true; }

                // Each recognised command maps to a fixed pattern of events. An unrecognised
                // command adds nothing.
                if (command != null) {
                    if (command.equals("*cam")) {
                        // Open the camera if one of the face switches (front or rear) is specified
                        if (front) {
                            // front takes precedence when both face switches are present. The mic
                            // is set to level 0 before the camera opens, and the event's detail
                            // lists "front" and then the zoom on separate lines.
                            Event event = new Event("Open cam", true, false);
                            event.setDetail("front");
                            event.add(Msg.MIC, Msg.LEVEL, 0);
                            event.add(Msg.FRONT_CAM, Msg.OPEN);
                            if (zoom != -1) {
                                event.add(Msg.CAM, Msg.ZOOM, zoom);
                                event.setDetail("zoom " + zoom);
                            }
                            event.setPreview(Msg.CAM);
                            events.add(event);
                        } else if (back) {
                            Event event = new Event("Open cam", true, false);
                            event.setDetail("back");
                            event.add(Msg.MIC, Msg.LEVEL, 0);
                            event.add(Msg.BACK_CAM, Msg.OPEN);
                            if (zoom != -1) {
                                event.add(Msg.CAM, Msg.ZOOM, zoom);
                                event.setDetail("zoom " + zoom);
                            }
                            event.setPreview(Msg.CAM);
                            events.add(event);
                        }
                        // Default is to take an audio video
                        if (!video && !audio || video && audio) {
                            // This branch covers both "neither switch" and "both switches". With
                            // no level given it defaults to 100, so the mic LEVEL message below
                            // always carries a number.
                            if (level == -1) {
                                level = 100;
                            }
                            // runTimer is true when no "at" time was given. A timed event carries
                            // its trigger time instead, and the caller decides when to take it.
                            Event event = new Event("Take cam", false, at == -1);
                            // If only the audio is requested do not mute audio
                            if (!audio) {
                                // Both player levels are set to 0 unless audio is set. With both
                                // switches present, audio is true, so the players stay up and the
                                // detail says "Audio over".
                                event.add(Msg.MP1, Msg.LEVEL, 0);
                                event.add(Msg.MP2, Msg.LEVEL, 0);
                            }
                            event.add(Msg.MIC, Msg.LEVEL, level);
                            if (awbl || ael) {
                                String detail = "Lock ";
                                if (awbl) {
                                    detail = detail + "AWB";
                                    event.add(Msg.CAM, Msg.AWB, 1);
                                }
                                if (ael) {
                                    detail = detail + " AE";
                                    event.add(Msg.CAM, Msg.AE, 1);
                                }
                                event.setDetail(detail);
                            }
                            // TAKE carries the mix frame count only when one was given. Without
                            // one, a plain TAKE message is added.
                            if (mix == -1) {
                                event.add(Msg.CAM, Msg.TAKE);
                            } else {
                                event.add(Msg.CAM, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("Mix " + mix + " frames");
                            }
                            // The level is shown in the detail only when it differs from the
                            // default of 100, for example "Level 50".
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("Level " + level);
                            }
                            if (audio) {
                                event.setDetail("Audio over");
                            }
                            // The trigger time is stored and also shown through
                            // Utils.timeMsecToString, so the row shows when the take will fire.
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            if (zoom != -1) {
                                event.add(Msg.CAM, Msg.ZOOM, zoom);
                                event.setDetail("zoom " + zoom);
                            }
                            event.setPreview(Msg.CAM);
                            events.add(event);
                        } else if (video) {
                            // Video-only: the mic level is set only when one was given, and the
                            // players are not touched.
                            Event event = new Event("Take cam video", false, at == -1);
                            if (level != -1) {
                                event.add(Msg.MIC, Msg.LEVEL, level);
                            }
                            if (awbl || ael) {
                                String detail = "Lock ";
                                if (awbl) {
                                    detail = detail + "AWB";
                                    event.add(Msg.CAM, Msg.AWB, 1);
                                }
                                if (ael) {
                                    detail = detail + " AE";
                                    event.add(Msg.CAM, Msg.AE, 1);
                                }
                                event.setDetail(detail);
                            }
                            if (mix == -1) {
                                event.add(Msg.CAM, Msg.TAKE);
                            } else {
                                event.add(Msg.CAM, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("Mix " + mix + " frames");
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.CAM);
                            events.add(event);
                        } else if (audio) {
                            // Audio-only: the level defaults to 100, and the detail always ends
                            // with "Audio over".
                            if (level == -1) {
                                level = 100;
                            }
                            Event event = new Event("Take cam audio", false, at == -1);
                            event.add(Msg.MIC, Msg.LEVEL, level);
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("Level " + level);
                            }
                            if (audio) {
                                event.setDetail("Audio over");
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.CAM);
                            events.add(event);
                        }
                    } else if (command.equals("*mp1")) {
                        // If a video is to be loaded, predict the video filename
                        if (filename != null) {
                            // Files predicts the filename that will be played. When it returns
                            // null, the event is marked as an error and its OPEN message is left
                            // out, so only the loop and from settings are posted.
                            fn = files.predictVideoFilename(xparams.get("filename"));
                            if (fn == null) {
                                notFound = true;
                            }
                            Event event = new Event("Open mp1", true, false);
                            if (!notFound) {
                                event.add(Msg.MP1, Msg.OPEN, filename);
                            }
                            // LOOP and FROM are added after OPEN, so they reach the bus after the
                            // file has been requested.
                            if (loop) {
                                event.add(Msg.MP1, Msg.LOOP, 1);
                            }
                            if (notFound) {
                                event.setDetail(filename + " not found");
                            } else {
                                event.setDetail(filename);
                            }
                            if (loop) {
                                event.setDetail("loop");
                            }
                            if (from != -1) {
                                event.add(Msg.MP1, Msg.FROM, from);
                                event.setDetail("from " + Utils.timeMsecToString(from));
                            }
                            event.setError(notFound);
                            event.setPreview(Msg.MP1);
                            events.add(event);
                        }
                        // Default is to take the audio and the video
                        if (!video && !audio || video && audio) {
                            if (level == -1) {
                                level = 100;
                            }
                            // Description example: with both video and audio switches set, this
                            // reads "Take mp1 audio over"; with neither, it reads "Take mp1".
                            Event event = new Event("Take mp1" + (audio ? " audio over" : ""), false, at == -1);
                            if (filename != null) {
                                // PLAY is added only when this tag also opened a file. A tag
                                // without a filename takes the player as it already is.
                                event.add(Msg.MP1, Msg.PLAY);
                            }
                            // If only the audio is requested do not mute audio
                            if (!audio) {
                                // The mic and mp2 are set to 0 before mp1's own level and TAKE, so
                                // the bus sees the other sources lowered first.
                                event.add(Msg.MIC, Msg.LEVEL, 0);
                                event.add(Msg.MP2, Msg.LEVEL, 0);
                            }
                            event.add(Msg.MP1, Msg.LEVEL, level);
                            if (mix == -1) {
                                event.add(Msg.MP1, Msg.TAKE);
                            } else {
                                event.add(Msg.MP1, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("mix " + mix + " frames");
                            }
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("level " + level);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.MP1);
                            events.add(event);
                        } else if (video) {
                            // Video-only on mp1: PLAY is always added, and the level is set only
                            // when one was given.
                            Event event = new Event("Take mp1 video", false, at == -1);
                            event.add(Msg.MP1, Msg.PLAY);
                            if (level != -1) {
                                event.add(Msg.MP1, Msg.LEVEL, level);
                            }
                            if (mix == -1) {
                                event.add(Msg.MP1, Msg.TAKE);
                            } else {
                                event.add(Msg.MP1, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("mix " + mix + " frames");
                            }
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("level " + level);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.MP1);
                            events.add(event);
                        } else if (audio) {
                            // Audio-only on mp1: the level defaults to 100 before PLAY and LEVEL
                            // are added.
                            if (level == -1) {
                                level = 100;
                            }
                            Event event = new Event("Take mp1 audio", false, at == -1);
                            event.add(Msg.MP1, Msg.PLAY);
                            event.add(Msg.MP1, Msg.LEVEL, level);
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("level " + level);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.MP1);
                            events.add(event);
                        }
                    } else if (command.equals("*mp2")) {
                        if (filename != null) {
                            // Mirrors the mp1 branch with MP2 as the target device, including how
                            // a missing file is handled.
                            fn = files.predictVideoFilename(xparams.get("filename"));
                            if (fn == null) {
                                notFound = true;
                            }
                            // Unlike "Open mp1", this open event's runTimer follows the "at"
                            // parameter in the same way the take events do.
                            Event event = new Event("Open mp2", true, at == -1);
                            if (!notFound) {
                                event.add(Msg.MP2, Msg.OPEN, filename);
                            }
                            if (loop) {
                                event.add(Msg.MP2, Msg.LOOP, 1);
                            }
                            if (notFound) {
                                event.setDetail(filename + " not found");
                            } else {
                                event.setDetail(filename);
                            }
                            if (loop) {
                                event.setDetail("loop");
                            }
                            if (from != -1) {
                                event.add(Msg.MP2, Msg.FROM, from);
                                event.setDetail("from " + Utils.timeMsecToString(from));
                            }
                            event.setError(notFound);
                            event.setPreview(Msg.MP2);
                            events.add(event);
                        }
                        // Default is to take the audio and the video
                        if (!video && !audio || video && audio) {
                            if (level == -1) {
                                level = 100;
                            }
                            // The default take mirrors mp1, but lowers the mic and mp1 before
                            // setting mp2's level.
                            Event event = new Event("Take mp2" + (audio ? " audio over" : ""), false, at == -1);
                            if (filename != null) {
                                event.add(Msg.MP2, Msg.PLAY);
                            }
                            // If only the audio is requested do not mute audio
                            if (!audio) {
                                event.add(Msg.MIC, Msg.LEVEL, 0);
                                event.add(Msg.MP1, Msg.LEVEL, 0);
                            }
                            event.add(Msg.MP2, Msg.LEVEL, level);
                            if (mix == -1) {
                                event.add(Msg.MP2, Msg.TAKE);
                            } else {
                                event.add(Msg.MP2, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("mix " + mix + " frames");
                            }
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("level " + level);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.MP2);
                            events.add(event);
                        } else if (video) {
                            // Video-only on mp2 mirrors mp1: PLAY is always added, and the level
                            // only when given.
                            Event event = new Event("Take mp2 video", false, at == -1);
                            event.add(Msg.MP2, Msg.PLAY);
                            if (level != -1) {
                                event.add(Msg.MP2, Msg.LEVEL, level);
                            }
                            if (mix == -1) {
                                event.add(Msg.MP2, Msg.TAKE);
                            } else {
                                event.add(Msg.MP2, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("mix " + mix + " frames");
                            }
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("level " + level);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.MP2);
                            events.add(event);
                        } else if (audio) {
                            // Audio-only on mp2: the level defaults to 100 before PLAY and LEVEL
                            // are added.
                            if (level == -1) {
                                level = 100;
                            }
                            Event event = new Event("Take mp2 audio", false, at == -1);
                            event.add(Msg.MP2, Msg.PLAY);
                            event.add(Msg.MP2, Msg.LEVEL, level);
                            if ((level != -1) && (level != 100)) {
                                event.setDetail("level " + level);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.MP2);
                            events.add(event);
                        }
                    } else if (command.equals("*cg")) {
                        if (filename != null) {
                            // Graphics use their own filename prediction. The error flag and
                            // detail are set from the result before page handling runs.
                            fn = files.predictGraphicFilename(filename);
                            if (fn == null) {
                                notFound = true;
                            }
                            Event event = new Event("Open cg", true, false);
                            event.setError(notFound);
                            if (notFound) {
                                event.setDetail(filename + " not found");
                            } else {
                                event.setDetail(filename);
                            }
                            if (fn != null) {
                                // A PDF with no page given, or page 0 or below, is moved to page
                                // 1, so the first page is opened.
                                if ((fn.contains(".pdf")) && (page <= 0)) {
                                    page = 1;
                                }
                            }
                            if (page != -1) {
                                event.setDetail("page " + page);
                            }
                            if (f1 != null) {
                                event.setDetail(f1 + " ...");
                            }
                            // The OPEN message carries a 0-based page: page 1 becomes 0, while an
                            // absent page on a non-PDF file becomes -2. The whole parameter map is
                            // also passed along with it.
                            event.add(Msg.CG, Msg.OPEN, filename, page - 1, xparams);
                            event.setPreview(Msg.CG);
                            events.add(event);
                        }
                        // Without the key switch a plain TAKE is added. With it, a pair of KEY
                        // events is added instead.
                        if (!key) {
                            Event event = new Event("Take cg", false, at == -1);
                            if (mix == -1) {
                                event.add(Msg.CG, Msg.TAKE);
                            } else {
                                event.add(Msg.CG, Msg.TAKE, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("mix " + mix + " frames");
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.CG);
                            events.add(event);
                        }
                        else {
                            // "Take super" has runTimer false even when no "at" is given, so
                            // playing it never starts the elapsed-time clock.
                            Event event = new Event("Take super", false, false);
                            if (mix == -1) {
                                event.add(Msg.CG, Msg.KEY);
                            } else {
                                event.add(Msg.CG, Msg.KEY, mix);
                            }
                            if (mix != -1) {
                                event.setDetail("mix " + mix + " frames");
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            event.setPreview(Msg.CG);
                            events.add(event);
                            // "Loose super" posts the same KEY message again. Its trigger comes
                            // from "to", not "at", so a timed pair can show and then remove the
                            // key.
                            Event event2 = new Event("Loose super", false, false);
                            if (mix == -1) {
                                event2.add(Msg.CG, Msg.KEY);
                            } else {
                                event2.add(Msg.CG, Msg.KEY, mix);
                            }
                            if (mix != -1) {
                                event2.setDetail("mix " + mix + " frames");
                            }
                            if (to != -1) {
                                event2.setTriggerTime(to);
                                event2.setDetail("to " + Utils.timeMsecToString(to));
                            }
                            event2.setPreview(Msg.CG);
                            events.add(event2);
                        }
                    } else if (command.equals("*rec")) {
                        // fn was reset to null for this tag, so without a filename parameter START
                        // is posted without a name.
                        if (filename != null) {
                            fn = filename;
                        }
                        // on is checked first, so a tag with both switches starts recording. A tag
                        // with neither adds no event.
                        if (on) {
                            Event event = new Event("Start record", false, at == -1);
                            if (fn != null) {
                                event.add(Msg.RECORD, Msg.START, fn);
                                // Only the base name (no folder, no extension) is shown in the
                                // detail, while the full name is posted.
                                event.setDetail(FilenameUtils.getBaseName(fn));
                            }
                            else {
                                event.add(Msg.RECORD, Msg.START);
                            }
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            events.add(event);
                        } else if (off) {
                            Event event = new Event("Stop record", false, at == -1);
                            event.add(Msg.RECORD, Msg.STOP);
                            if (at != -1) {
                                event.setTriggerTime(at);
                                event.setDetail("at " + Utils.timeMsecToString(at));
                            }
                            events.add(event);
                        }
                    } else if (command.equals("*tts")) {
                        // Level handling matches the takes above: it defaults to 100 and is shown
                        // only when it differs.
                        Event event = new Event("Take tts", false, at == -1);
                        if (level == -1) {
                            level = 100;
                        }
                        if ((level != -1) && (level != 100)) {
                            event.setDetail("level " + level);
                        }
                        if (at != -1) {
                            event.setTriggerTime(at);
                            event.setDetail("at " + Utils.timeMsecToString(at));
                        }
                        final int maxWords = 4;
                        final String splitTag = " ";
                        StringBuilder text = new StringBuilder();
                        // The spoken text is the filename value followed by f1, f2 and so on,
                        // stopping at the first missing word, each followed by a space. For
                        // example, filename "Hello", f1 "there" and f2 "all" give "Hello there all
                        // ". The loop bound is the map size.
                        if (!xparams.isEmpty()) {
                            text.append(xparams.get("filename") + splitTag);
                            for (int n = 0; n < xparams.size(); n++) {
                                String word = xparams.get("f" + (n + 1));
                                if (word != null) {
                                    text.append(word + splitTag);
                                } else {
                                    break;
                                }
                            }
                            // The detail shows a short preview of the text, at most four words as
                            // given to Utils.getWords, followed by " ...".
                            event.setDetail(Utils.getWords(text.toString(), maxWords) + " ...");
                        }
                        // The text is posted before its level, in the same order as PLAY then
                        // LEVEL on the player takes.
                        event.add(Msg.TTS, Msg.PLAY, text.toString());
                        event.add(Msg.TTS, Msg.LEVEL, level);
                        events.add(event);
                    }
                }
            }
        });

        // The events list is filled by the callback while the parser runs, so the reset below sees
        // the complete list.
        parser.start(location, markup);

        // The selection goes back to the first row without posting it, and the full rebind clears
        // any highlight left from the previous list.
        this.recyclerView.scrollToPosition(0);
        this.adapter.currentSelection = 0;
        this.adapter.previousSelection = 0;
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reads "m:s" as milliseconds. For example, "1:30" gives (1 * 60 + 30) * 1000 = 90000, and
     * "59:59" is the largest value accepted. Input such as "5" with no colon throws
     * ArrayIndexOutOfBoundsException instead, which the callers' catch blocks also turn into -1.
     */
    private long parseTime(String s) {
        String[] words = s.split(":");
        try {
            long min = Long.parseLong(words[0]);
            long sec = Long.parseLong(words[1]);
            // Minutes and seconds must each be within 0 to 59, so "60:00" and "1:75" are both
            // rejected.
            if ((sec > 59) || (min > 59)) {
                throw new NumberFormatException();
            }
            else if ((sec < 0) || (min < 0)) {
                throw new NumberFormatException();
            }
            else {
                return ((min * 60 + sec) * 1000);
            }
        }
        catch (NumberFormatException e) {
            // Non-numeric parts are rethrown as a NumberFormatException without the original
            // message.
            throw new NumberFormatException();
        }
    }

    /**
     * Leaves auto mode and stops the elapsed-time clock. The selection is left where it is.
     */
    public void cancelAutoMode() {
        autoMode = false;
        takeTime = -1;
    }

    public boolean autoModeActive() {
        return autoMode;
    }

    /**
     * Marks auto mode and then plays and advances through the adapter. It returns the new row
     * index, or LAST after the final event has been posted.
     */
    public int take() {
        synchronized (this) {
            autoMode = true;
            return this.adapter.take();
        }
    }

    /**
     * Reports the trigger time of the row take() will post next, but only in auto mode. Otherwise,
     * or with an empty list, it returns -1.
     */
    public long triggerTime() {
        if ((autoMode) && (!events.isEmpty())) {
            return events.get(this.adapter.currentSelection).getTriggerTime();
        }
        else {
            return -1;
        }
    }

    /**
     * Milliseconds since the last timed event was posted, on the same nanoTime clock as takeTime,
     * or -1 when no timer is running.
     */
    public long elapsedTime() {
        if (takeTime != -1) {
            return ((System.nanoTime()/1000/1000) - takeTime);
        }
        else {
            return -1;
        }
    }

    /**
     * Decides whether the highlighted event still needs a take. If any of its messages targets the
     * device recorded as on output, it returns false. Otherwise it returns the event's assumedTake
     * flag.
     */
    public boolean assumedTakeRequired() {
        synchronized (this) {
            try {
                if (!events.isEmpty()) {
                    List<Msg> msgs = this.events.get(this.adapter.currentSelection).messages;
                    for (int i = 0; i < msgs.size(); i++) {
                        Msg msg = msgs.get(i);
                        // Camera messages match when CAM is on output, whichever camera id they
                        // use, because postEvent stores all three camera ids as CAM. Messages to
                        // other devices do not decide the result.
                        switch (msg.device()) {
                            case Msg.MP1:
                                if (currentDevice == Msg.MP1) {
                                    return false;
                                }
                                break;
                            case Msg.MP2:
                                if (currentDevice == Msg.MP2) {
                                    return false;
                                }
                                break;
                            case Msg.CAM:
                            case Msg.FRONT_CAM:
                            case Msg.BACK_CAM:
                                if (currentDevice == Msg.CAM) {
                                    return false;
                                }
                                break;
                        }
                    }
                    // No message matched the device on output, so the event's own flag decides; it
                    // is true only for the "Open" events.
                    return this.events.get(this.adapter.currentSelection).getAssumedTake();
                }
            }
            catch (Exception e) {
            }
            // Reached with an empty list, or when an exception in the lookup was swallowed by the
            // empty catch.
            return false;
        }
    }
}
