/*
 * Shows a form with only the fields the given device uses and, on OK, turns it into one command
 * line for the callback. onCreateDialog inflates the layout, hides unused views, fills the three
 * spinners, and wires up the level read-out and the file picker. command() then reads each visible
 * field back. Blank values become empty strings through text, word, checked and timed, and words()
 * joins the rest with single spaces.
 */
package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.apache.commons.io.FilenameUtils;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * Builds one markup command for a device (0 rec, 1 mp1, 2 mp2, 3 cam, 6 cg, 13 tts) in the syntax
 * Parser reads, and hands it to the callback on OK. Keywords come before any free text, since the
 * parser reads everything after the first text word as text.
 */
public class CommandDialog extends DialogFragment {
    // spinner labels and the keywords they stand for
    private static final String[] REC_LABELS = {"Start recording", "Stop recording"};
    /**
     * Each WORDS array matches its LABELS array by index; an empty word is the default choice and
     * adds nothing to the command.
     */
    private static final String[] REC_WORDS = {"on", "off"};
    private static final String[] CAM_LABELS = {"Camera as it is", "Open front camera", "Open back camera"};
    private static final String[] CAM_WORDS = {"", "front", "back"};
    private static final String[] CG_LABELS = {"Take", "Key over program"};
    private static final String[] CG_WORDS = {"", "key"};
    private static final String[] TAKE_LABELS = {"Audio and video", "Video only", "Audio over"};
    private static final String[] TAKE_WORDS = {"", "video", "audio"};
    /**
     * E.g. choosing "Mix 12 frames" at position 2 adds "mix 12", while "Cut" adds nothing.
     */
    private static final String[] MIX_LABELS = {"Cut", "Mix 6 frames", "Mix 12 frames", "Mix 25 frames", "Mix 50 frames"};
    private static final String[] MIX_WORDS = {"", "mix 6", "mix 12", "mix 25", "mix 50"};

    private final String title;
    private final NsdHelper nsdHelper;
    private final BitmapLruCache cache;
    private final int device;
    /**
     * setCallback must be called before OK can be pressed; the OK handler calls it directly.
     */
    private Callback callback = null;
    /**
     * The inflated form; command() and every helper read their fields from it, so they only work
     * after onCreateDialog has run.
     */
    private View view;

    public CommandDialog(String title, NsdHelper nsdHelper, BitmapLruCache cache, int device) {
        this.title = title;
        this.nsdHelper = nsdHelper;
        this.cache = cache;
        this.device = device;
    }

    /**
     * The system re-creates a shown dialog through this constructor (screen turned, process
     * restored); onCreate then closes it.
     */
    public CommandDialog() {
        // Leaves title, helper and cache null and device 0; onCreate dismisses such an instance
        // when it is restored from saved state.
        this(null, null, null, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog has lost its callback and the markup it was adding to.
        if (savedInstanceState != null)
            dismiss();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_command, null);
        // Both players share one form; command() later writes them as "*mp" followed by the device
        // number.
        final boolean mp = device == Msg.MP1 || device == Msg.MP2;

        // Each rule lists the devices whose command reads that field; e.g. TTS shows the text and
        // audio layout but hides audio_options, so only its level applies.
        show(R.id.rec_layout, device == Msg.RECORD || device == Msg.CAM || device == Msg.CG);
        show(R.id.filename_layout, device == Msg.RECORD || mp || device == Msg.CG);
        show(R.id.filename_button, mp || device == Msg.CG);
        show(R.id.text, device == Msg.CG || device == Msg.TTS);
        show(R.id.pageLayout, device == Msg.CG);
        show(R.id.camera_layout, device == Msg.CAM);
        show(R.id.loop, mp);
        show(R.id.audio_layout, mp || device == Msg.CAM || device == Msg.TTS);
        show(R.id.audio_options, device != Msg.TTS);
        show(R.id.video_layout, mp || device == Msg.CAM || device == Msg.CG);
        show(R.id.position_title, mp || device == Msg.CG);
        show(R.id.position, mp || device == Msg.CG);

        ((TextView) view.findViewById(R.id.filename_title)).setText(device == Msg.RECORD ? "Name" : "File");
        ((TextView) view.findViewById(R.id.position_title)).setText(mp ? "From" : "To");
        ((TextView) view.findViewById(R.id.text)).setHint(device == Msg.CG ? "Fields, one a line" : "Text to speak");
        // Any device that is neither recording nor camera gets the cg labels, even when its layout
        // hides this spinner.
        spinner(R.id.rec_options, device == 0 ? REC_LABELS : device == 3 ? CAM_LABELS : CG_LABELS);
        spinner(R.id.audio_options, TAKE_LABELS);
        spinner(R.id.video_options, MIX_LABELS);

        ((SeekBar) view.findViewById(R.id.audio_level)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ((TextView) view.findViewById(R.id.audio_level_text)).setText("Level " + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        // Offers video files for a player and graphic files for cg, opens in the matching folder
        // from Preferences, and preselects the name already typed.
        view.findViewById(R.id.filename_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final TextView filename = view.findViewById(R.id.filename);
                Preferences preferences = new Preferences(getContext());
                OpenDialog dialog = new OpenDialog(getContext(), nsdHelper, cache,
                        mp ? Utils.getSupportedVideoFiles() : Utils.getSupportedGraphicFiles(),
                        new OpenDialog.SelectedCallback() {
                            public void onSelect(String selected) {
                                // streams stay whole; files go by the name Files resolves
                                if (selected.toLowerCase().contains("rtsp://") || selected.toLowerCase().contains("juice://")) {
                                    filename.setText(selected);
                                } else {
                                    // E.g. "/videos/clip.mp4" becomes "clip".
                                    filename.setText(FilenameUtils.getBaseName(selected));
                                }
                            }
                        });
                dialog.Default_File_Name = filename.getText().toString();
                dialog.chooseFile(mp ? preferences.videoPath() : preferences.graphicsPath());
            }
        });

        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on OK; Cancel closes the dialog without building a command.
                        callback.callback(command());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The command line from the views, e.g. "*mp1 clip loop from 00:10 mix 12 at 01:00". The
     * fields of a cg command go one a line, each line but the last ending in a backslash, which
     * the parser joins into f1, f2 and so on.
     */
    private String command() {
        // Players get "*mp" plus their device number, e.g. "*mp2"; other devices have fixed names.
        StringBuilder line = new StringBuilder(device == Msg.RECORD ? "*rec" : device == Msg.CAM ? "*cam" : device == Msg.CG ? "*cg" : device == Msg.TTS ? "*tts" : "*mp" + device);
        int level = ((SeekBar) view.findViewById(R.id.audio_level)).getProgress();
        // 100 is the default level and is left out; e.g. 80 adds "level 80".
        String levelWords = level != 100 ? "level " + level : "";
        // Read for every device, so any command can carry an "at" time when one is entered.
        String at = timed("at", R.id.at);
        switch (device) {
            case Msg.RECORD:
                words(line, word(R.id.rec_options, REC_WORDS), text(R.id.filename), at);
                break;
            case Msg.MP1:
            case Msg.MP2:
                // Empty fields vanish, so a file name alone gives just "*mp1 clip".
                words(line, text(R.id.filename), checked(R.id.loop, "loop"), timed("from", R.id.position),
                        word(R.id.audio_options, TAKE_WORDS), levelWords, word(R.id.video_options, MIX_WORDS), at);
                break;
            case Msg.CAM:
                String zoom = text(R.id.camera_zoom);
                words(line, word(R.id.rec_options, CAM_WORDS), zoom.isEmpty() ? "" : "zoom " + zoom,
                        word(R.id.audio_options, TAKE_WORDS), levelWords, word(R.id.video_options, MIX_WORDS),
                        checked(R.id.lock, "awbl ael"), at);
                break;
            case Msg.CG:
                String page = text(R.id.number);
                words(line, text(R.id.filename), page.isEmpty() ? "" : "page " + page, word(R.id.rec_options, CG_WORDS),
                        word(R.id.video_options, MIX_WORDS), at, timed("to", R.id.position));
                String fields = "";
                // Blank lines are dropped and each field is trimmed; e.g. "Name", an empty line,
                // then "Title " give "Name", a space, a backslash, a line break and "Title".
                for (String field : text(R.id.text).split("\n")) {
                    if (!field.trim().isEmpty()) {
                        fields = fields.isEmpty() ? field.trim() : fields + " \\\n" + field.trim();
                    }
                }
                // Appended last, after every keyword, as the free text of the command.
                words(line, fields);
                break;
            case Msg.TTS:
                // Line breaks and runs of spaces collapse to single spaces, so the spoken text
                // stays on the command's one line.
                words(line, levelWords, at, text(R.id.text).replaceAll("\\s+", " "));
                break;
        }
        return line.toString();
    }

    private void show(int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void spinner(int id, String[] labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ((Spinner) view.findViewById(id)).setAdapter(adapter);
    }

    private String text(int id) {
        // Trimmed, so a field holding only spaces counts as empty and is left out.
        return ((TextView) view.findViewById(id)).getText().toString().trim();
    }

    private String word(int id, String[] words) {
        // The spinner position indexes words directly, so each words array must be at least as
        // long as the labels loaded into that spinner.
        return words[((Spinner) view.findViewById(id)).getSelectedItemPosition()];
    }

    private String checked(int id, String words) {
        return ((CheckBox) view.findViewById(id)).isChecked() ? words : "";
    }

    private String timed(String keyword, int id) {
        String time = text(id);
        return time.isEmpty() ? "" : keyword + " " + time;
    }

    private static void words(StringBuilder line, String... words) {
        for (String word : words) {
            // Blank parts are skipped, so optional fields that are empty never leave double
            // spaces.
            if (!word.isEmpty()) {
                line.append(' ').append(word);
            }
        }
    }

    public interface Callback {
        void callback(String data);
    }
}
