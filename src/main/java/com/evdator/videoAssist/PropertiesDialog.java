/*
 * Edits one entry of a Contents list through a form dialog. onCreate fetches the entry's
 * Content.Data at index selected, and onCreateDialog inflates the form and calls a chain of init
 * methods; each one loads its widget from a field of that data and adds a listener that writes
 * each change back into that same object. The fill-mode spinner drives setVisibility, which shows
 * or hides groups of widgets and sets the folder and file extension the file picker uses. Ok
 * applies a changed layer position through contents.move and reports true to the callback. Cancel
 * only reports false, and nothing in the dialog puts earlier values back.
 */
package com.evdator.videoAssist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.common.io.Files;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The dialog needs its Contents, index and callback from the four-argument constructor; every init
 * method reads data, which onCreate sets from them.
 */
public class PropertiesDialog extends DialogFragment {

    /**
     * Receives true after Ok (once any position move is done) and false after Cancel.
     */
    public interface Callback {
        void result(boolean accepted);
    }

    public static final String TAG = "PropertiesDialog";

    /**
     * Null when built through the no-argument constructor, which is why both button handlers check
     * it first.
     */
    private final Callback callback;
    /**
     * Only passed on to OpenDialog when the user browses for a media file.
     */
    private final NsdHelper nsdHelper;
    /**
     * Supplies the edited entry, the upper bound for the position field and the move done on Ok.
     */
    private final Contents contents;
    /**
     * Zero-based index of the edited entry; the position field shows it one-based.
     */
    private final int selected;
    /**
     * Set once in onCreate; every listener below writes straight into this object.
     */
    private Content.Data data;
    /**
     * Read only in setVisibility, for the graphics and video folders used by the file picker.
     */
    private Preferences preferences;

    /**
     * Widget references are assigned by the init methods during onCreateDialog and are not usable
     * before that.
     */
    private EditText nameView;
    private CheckBox lockView;
    private CheckBox hideIfBlankView;
    private Spinner fillView;
    private EditText textView;
    private EditText heightView;

    /**
     * Kept as fields so the color-picker callbacks can rewrite the hex text after a color is
     * chosen.
     */
    private EditText foregroundColorTextView;
    private EditText backgroundColorTextView;

    /**
     * Swatches redrawn by updateColorView whenever the matching color changes.
     */
    private ImageView foregroundColorView;
    private ImageView backgroundColorView;
    private Spinner horizontalAlignView;
    private Spinner verticalAlignView;
    private EditText leftMarginView;
    private EditText rightMarginView;
    private EditText topMarginView;
    private EditText bottomMarginView;
    private EditText leftBorderView;
    private EditText rightBorderView;
    private EditText topBorderView;
    private EditText bottomBorderView;
    private Spinner styleView;
    /**
     * Zero-based target layer, or -1 when the position field has not been edited or holds an
     * invalid number; Ok moves the entry only when it is not -1.
     */
    private int layer_position = -1;
    private EditText positionView;
    private Spinner typefaceView;
    /**
     * These container layouts are looked up by different init methods and switched between VISIBLE
     * and GONE by setVisibility.
     */
    private LinearLayout cameraLayout;
    private LinearLayout mediaPlayerLayout;
    private LinearLayout audioLayout;
    private TextView filenameTitle;
    private LinearLayout backgroundColorLayout;
    private LinearLayout textLayout;
    private LinearLayout marginLayout;
    private LinearLayout filenameLayout;
    private TextView positionTitle;
    /**
     * Start folder and extension filter for the file picker; they stay null until setVisibility
     * has handled a png, mp1 or mp2 fill mode, and the filename row is hidden in the other modes.
     */
    private String mediaPath;
    private String mediaExtent;

    /**
     * Only stores its arguments; nothing is read from contents until onCreate.
     */
    public PropertiesDialog(NsdHelper nsdHelper, Contents contents, int selected, Callback callback) {
        this.nsdHelper = nsdHelper;
        this.contents = contents;
        this.selected = selected;
        this.callback = callback;
    }

    /**
     * The system re-creates a shown dialog through this constructor (screen turned, process
     * restored); onCreate then closes it.
     */
    public PropertiesDialog() {
        // All collaborators are null here, so such an instance cannot build its form.
        this(null, null, -1, null);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog has no contents: the editor's page it was editing is gone.
        if (savedInstanceState != null) {
            dismiss();
            return;
        }

        // Created here rather than in the constructor because getContext() needs the fragment to
        // be attached.
        preferences = new Preferences(getContext());
        // The index must be valid for contents, because every init method uses data and none of
        // them checks it for null.
        data = contents.get(selected).content();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setStyle(DialogFragment.STYLE_NORMAL, R.style.yourStyle);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent; the AlertDialog below receives it through setView.
        View view = inflater.inflate(R.layout.properties_dialog, null);

        // Order matters: initFill has to come after the methods that look up textLayout,
        // backgroundColorLayout, marginLayout, audioLayout, filenameLayout, mediaPlayerLayout and
        // cameraLayout, because its first setVisibility call uses all of them.
        initText(view);
        initName(view);
        initFilename(view);
        initAudio(view);
        initMediaPlayer(view);
        initCamera(view);
        initForegroundColor(view);
        initBackgroundColor(view);
        initFont(view);
        initHeight(view);
        initMargin(view);
        initBorder(view);
        initHorizontalAlign(view);
        initVerticalAlign(view);
        initStyle(view);
        initPosition(view);
        initHideIfBlank(view);
        initLock(view);
        initFill(view);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle("Field Properties");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An edited position moves the entry to that layer.
                if (layer_position > -1)
                    contents.move(selected, layer_position);
                // Runs after the move, so the caller sees the entry already at its new index.
                if (callback != null)
                    callback.result(true);
            }
        });
        // Fields already written into data and a typed position are left as they are; only the
        // callback result differs from Ok.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (callback != null)
                    callback.result(false);
            }
        });

        AlertDialog dialog =  builder.create();
        // A touch outside the dialog does not close it, so a stray tap cannot end the editing
        // without a button.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    private void initText(View view) {

        // data.text is also written by the file picker in initFilename, and this field is not
        // refreshed when that happens.
        textView = view.findViewById(R.id.text);
        textView.setText(data.text);
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The whole current text is copied on every edit, so data.text always matches the
                // field.
                data.text = s.toString();
            }
        });
    }

    private void initName(View view) {

        nameView = view.findViewById(R.id.name);
        nameView.setText(data.name);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                int size = s.length();

                // Deleting from the Editable re-enters this watcher, so characters that are not
                // alphanumeric are dropped one at a time, the first first, until none is left.
                // Typing "a-b" leaves "ab", and an empty field is kept as it is.
                if(!str.matches("[a-zA-Z0-9]+") && size > 0){
                    // With a limit of 2, split returns the text before the first disallowed
                    // character, so its length is that character's index; for "a-b" it is 1, and
                    // delete(1, 2) removes the dash.
                    int bad = str.split("[^a-zA-Z0-9]", 2)[0].length();
                    s.delete(bad, bad + 1);
                }

                // Also runs in the outer call once the nested calls have finished, where s is
                // already cleaned, so the same text is stored again.
                data.name = s.toString();
            }
        });
    }

    private void initFilename(View view) {
        filenameLayout = view.findViewById(R.id.filename_layout);
        filenameTitle = view.findViewById(R.id.filename_title);
        TextView filenameView = view.findViewById(R.id.filename);

        ImageButton filenameButton = view.findViewById(R.id.filename_button);

        filenameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Inside this callback, selected is the chosen path and shadows the entry-index
                // field.
                OpenDialog.SelectedCallback callback = new OpenDialog.SelectedCallback() {
                    @Override
                    public void onSelect(String selected) {

                        // Stays "error" when a stream URL cannot be parsed or no user is found for
                        // its host.
                        String name = "error";
                        // Paths containing "live.ts" count as network streams: the URL host is
                        // looked up through NsdHelper.getUser, and the name it returns becomes the
                        // entry's text.
                        if (selected.contains("live.ts")) {
                            try {
                                URL url = new URL(selected);
                                name = NsdHelper.getUser(getContext(), url.getHost());
                                if (name == null)
                                    name = "error";
                            } catch (Exception ignored) { }
                        } else
                            name = Files.getNameWithoutExtension(selected);

                        // The label and data.text both receive the short name rather than the full
                        // path.
                        filenameView.setText(name);
                        data.text = name;
                    }
                };

                // mediaExtent and mediaPath come from the last setVisibility call, so the picker
                // follows the fill mode currently selected.
                new OpenDialog(getContext(), nsdHelper, null,
                        new String[]{ mediaExtent }, callback).chooseFile(mediaPath);
            }
        });

        // Shows the stored name when the dialog opens, before any file has been picked.
        filenameView.setText(data.text);
    }

    private void initAudio(View view) {
        audioLayout = view.findViewById(R.id.audio_layout);
        TextView audioLevelText = view.findViewById(R.id.audio_level_text);
        SeekBar audioLevelView = view.findViewById(R.id.audio_level);

        audioLevelView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The label echoes the raw progress value, and the same value is stored as the
                // audio level.
                audioLevelText.setText(Integer.toString(progress));
                data.audioLevel = progress;
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        } );
        // The listener is attached first, so loading the level also fills in the label; SeekBar
        // calls it only when the value changes, and it clamps out-of-range values to its bounds,
        // so a clamped level is written back into data.
        audioLevelView.setProgress(data.audioLevel);

        Spinner audioOptionsView = view.findViewById(R.id.audio_options);

        // List order defines the position numbers used by both switches below.
        List<String> list = new ArrayList<String>();
        list.add("switch to pgm");
        list.add("mix with pgm");
        list.add("none");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        audioOptionsView.setAdapter(dataAdapter);

        // A value that matches none of the three constants leaves the spinner on its first item.
        switch(data.audioOptions) {
        case Content.AUDIO_TAKE:
            audioOptionsView.setSelection(0);
            break;
        case Content.AUDIO_MIX:
            audioOptionsView.setSelection(1);
            break;
        case Content.AUDIO_NONE:
            audioOptionsView.setSelection(2);
            break;
        }
        audioOptionsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps a position back to the constant in the same order as the list: 1 gives
                // AUDIO_MIX.
                switch(position) {
                case 0:
                    data.audioOptions = Content.AUDIO_TAKE;
                    break;
                case 1:
                    data.audioOptions = Content.AUDIO_MIX;
                    break;
                case 2:
                    data.audioOptions = Content.AUDIO_NONE;
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initMediaPlayer(View view) {
        mediaPlayerLayout = view.findViewById(R.id.media_player_layout);
        CheckBox loopView = view.findViewById(R.id.loop);

        loopView.setChecked(data.loop);
        loopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time the click listener runs, the check box has already toggled, so
                // isChecked gives the new state.
                data.loop = ((CheckBox)view).isChecked();
            }
        });
    }

    private void initCamera(View view) {

        cameraLayout = view.findViewById(R.id.camera_layout);
        Spinner cameraOptionsView = view.findViewById(R.id.camera_options);

        List<String> list = new ArrayList<String>();
        list.add("front");
        list.add("back");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        cameraOptionsView.setAdapter(dataAdapter);

        // Only the two listed camera constants set a selection; any other value leaves "front"
        // shown.
        switch(data.cameraOptions) {
        case Content.CAMERA_FRONT:
            cameraOptionsView.setSelection(0);
            break;
        case Content.CAMERA_BACK:
            cameraOptionsView.setSelection(1);
            break;
        }
        cameraOptionsView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions match the list order: 0 is CAMERA_FRONT and 1 is CAMERA_BACK.
                switch(position) {
                case 0:
                    data.cameraOptions = Content.CAMERA_FRONT;
                    break;
                case 1:
                    data.cameraOptions = Content.CAMERA_BACK;
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initForegroundColor(View view) {

        foregroundColorView = view.findViewById(R.id.foregroundColor);
        updateColorView(foregroundColorView, data.fgColor);

        foregroundColorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                // The picker opens only when the finger lifts; returning true consumes every touch
                // event, so the swatch gets no other touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    ColorDialog dialog = new ColorDialog(data.fgColor);
                    dialog.setOnColorAccepted(new ColorDialog.ColorAcceptedCallback() {
                        @Override
                        public void colorAccepted(int fgColor) {

                            // The swatch and the hex text are updated together; setText then
                            // re-enters the hex watcher, which parses the text again only when it
                            // has 8 digits.
                            data.fgColor = fgColor;
                            updateColorView(foregroundColorView, data.fgColor);
                            // toHexString drops leading zeros, so 0x0000FF00 shows as "ff00"; the
                            // watcher ignores a text that short, but data.fgColor has already been
                            // set here.
                            foregroundColorTextView.setText(Integer.toHexString(data.fgColor));
                        }
                    });
                    dialog.show(getParentFragmentManager(), "ColorDialog");
                }

                return true;
            }
        });

        foregroundColorTextView = view.findViewById(R.id.foreground_color_text);
        foregroundColorTextView.setText(Integer.toHexString(data.fgColor));
        foregroundColorTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                int size = s.length();

                // Non-hex characters are removed one at a time, the same way as in the name field:
                // each delete re-enters this watcher.
                if(!str.matches("[a-fA-F0-9]+") && size > 0){
                    int bad = str.split("[^a-fA-F0-9]", 2)[0].length();
                    s.delete(bad, bad + 1);
                }

                // Only a full 8-digit AARRGGBB text is applied; shorter or longer text leaves
                // data.fgColor unchanged.
                if (s.length() == 8) {
                    try {
                        String text = foregroundColorTextView.getText().toString();
                        // parseInt cannot take "ff112233" in one piece, because that value exceeds
                        // Integer.MAX_VALUE, so the last six digits are parsed as 0x112233 and the
                        // first two as 0xff, shifted into the top byte, which gives 0xFF112233.
                        data.fgColor = Integer.parseInt(text.substring(2), 16) + (Integer.parseInt(text.substring(0, 2), 16) << 24);
                        updateColorView(foregroundColorView, data.fgColor);
                    }  catch (Exception ignored) {
                        UiThread.snackbar(getActivity(),"Invalid color");
                    }
                }
            }
        });
    }

    private void initBackgroundColor(View view) {

        // This row is toggled by setVisibility; it is visible only for the rect, text and none
        // fill modes.
        backgroundColorLayout = view.findViewById(R.id.backgroundColorLayout);
        backgroundColorView = view.findViewById(R.id.backgroundColor);
        updateColorView(backgroundColorView, data.bgColor);

        backgroundColorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP ) {
                    // Same flow as the foreground color, but it works on data.bgColor and its own
                    // swatch and hex field.
                    ColorDialog dialog = new ColorDialog(data.bgColor);
                    dialog.setOnColorAccepted(new ColorDialog.ColorAcceptedCallback() {
                        @Override
                        public void colorAccepted(int bgColor) {

                            data.bgColor = bgColor;
                            updateColorView(backgroundColorView, data.bgColor);
                            backgroundColorTextView.setText(Integer.toHexString(data.bgColor));
                        }
                    });
                    dialog.show(getParentFragmentManager(), "ColorDialog");
                }

                return true;
            }
        });

        backgroundColorTextView = view.findViewById(R.id.background_color_text);
        backgroundColorTextView.setText(Integer.toHexString(data.bgColor));
        backgroundColorTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                String str = s.toString();
                int size = s.length();

                // Non-hex characters are removed one at a time, as in the foreground field.
                if(!str.matches("[a-fA-F0-9]+") && size > 0){
                    int bad = str.split("[^a-fA-F0-9]", 2)[0].length();
                    s.delete(bad, bad + 1);
                }

                // As with the foreground color, only 8 hex digits are applied, and the alpha byte
                // is parsed separately so values from 0x80000000 upward can be held in an int.
                if (s.length() == 8) {
                    try {
                        String text = backgroundColorTextView.getText().toString();
                        data.bgColor = Integer.parseInt(text.substring(2), 16) + (Integer.parseInt(text.substring(0, 2), 16) << 24);
                        updateColorView(backgroundColorView, data.bgColor);
                    } catch (Exception ignored) {
                        UiThread.snackbar(getActivity(),"Invalid color");
                    }
                }
            }
        });
    }

    private void setVisibility(int fillMode)
    {
        // Each case sets all seven groups, so the result depends only on the mode and not on what
        // was shown before; a mode matching no case changes nothing.
        switch(fillMode)
        {
            // The three modes without a media source show text, margins and background color, and
            // hide every media group.
            case Content.FILL_RECT:
            case Content.FILL_TEXT:
            case Content.FILL_NONE: {

                marginLayout.setVisibility(View.VISIBLE);
                textLayout.setVisibility(View.VISIBLE);
                backgroundColorLayout.setVisibility(View.VISIBLE);
                audioLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.GONE);
                mediaPlayerLayout.setVisibility(View.GONE);
                cameraLayout.setVisibility(View.GONE);

                } break;

            // The camera mode shows only the camera choice and the audio controls; it has no
            // filename, so mediaPath and mediaExtent keep their previous values.
            case Content.FILL_CAM: {

                marginLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                backgroundColorLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                filenameLayout.setVisibility(View.GONE);
                mediaPlayerLayout.setVisibility(View.GONE);
                cameraLayout.setVisibility(View.VISIBLE);

                } break;

            // The png mode shows only the filename row; the picker opens in the graphics folder
            // and filters on ".png".
            case Content.FILL_PNG: {

                marginLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                backgroundColorLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.GONE);
                filenameLayout.setVisibility(View.VISIBLE);
                filenameTitle.setText("Png filename:");
                mediaPath = preferences.graphicsPath();
                mediaExtent = ".png";
                mediaPlayerLayout.setVisibility(View.GONE);
                cameraLayout.setVisibility(View.GONE);

                } break;

            // mp1 and mp2 show the same groups and use the same video folder and ".mp4" filter;
            // they differ only in the title text.
            case Content.FILL_MP1: {

                marginLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                backgroundColorLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                filenameLayout.setVisibility(View.VISIBLE);
                filenameTitle.setText("Mp1 filename:");
                mediaPath = preferences.videoPath();
                mediaExtent = ".mp4";
                mediaPlayerLayout.setVisibility(View.VISIBLE);
                cameraLayout.setVisibility(View.GONE);

                } break;

            case Content.FILL_MP2: {

                marginLayout.setVisibility(View.GONE);
                textLayout.setVisibility(View.GONE);
                backgroundColorLayout.setVisibility(View.GONE);
                audioLayout.setVisibility(View.VISIBLE);
                filenameLayout.setVisibility(View.VISIBLE);
                filenameTitle.setText("Mp2 filename:");
                mediaPath = preferences.videoPath();
                mediaExtent = ".mp4";
                mediaPlayerLayout.setVisibility(View.VISIBLE);
                cameraLayout.setVisibility(View.GONE);

                } break;
        }
    }

    private void initFill(View view) {

        fillView = view.findViewById(R.id.fill);

        // The spinner positions 0 to 6 follow this list order, and both switches below rely on it.
        List<String> list = new ArrayList<String>();
        list.add("rectangle");
        list.add("text");
        list.add("png");
        list.add("cam");
        list.add("mp1");
        list.add("mp2");
        list.add("none");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        fillView.setAdapter(dataAdapter);

        // spinner order differs from the fill mode values ("none" is mode 3 but listed last)
        switch (data.fillMode) {
            case Content.FILL_RECT:
            fillView.setSelection(0);
            break;
            case Content.FILL_TEXT:
                fillView.setSelection(1);
                break;
            case Content.FILL_PNG:
                fillView.setSelection(2);
                break;
            case Content.FILL_CAM:
                fillView.setSelection(3);
                break;
            case Content.FILL_MP1:
                fillView.setSelection(4);
                break;
            case Content.FILL_MP2:
                fillView.setSelection(5);
                break;
            case Content.FILL_NONE:
                fillView.setSelection(6);
                break;
        }
        // Called once with the stored mode so the form opens with the right groups before any
        // spinner callback runs.
        setVisibility(data.fillMode);
        fillView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                switch(position) {
                case 0:
                    data.fillMode = Content.FILL_RECT;
                    break;
                case 1:
                    data.fillMode = Content.FILL_TEXT;
                    break;
                case 2:
                    data.fillMode = Content.FILL_PNG;
                    break;
                case 3:
                    data.fillMode = Content.FILL_CAM;
                    break;
                case 4:
                    data.fillMode = Content.FILL_MP1;
                    break;
                case 5:
                    data.fillMode = Content.FILL_MP2;
                    break;
                case 6:
                    data.fillMode = Content.FILL_NONE;
                    break;
                }
                // Runs after data.fillMode is updated, so the visible groups and the picker
                // settings follow the new choice at once.
                setVisibility(data.fillMode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initFont(View view) {
        // textLayout is looked up here, not in initText, and setVisibility relies on it being set.
        textLayout = view.findViewById(R.id.textLayout);
        typefaceView = view.findViewById(R.id.typeface);

        List<String> list = new ArrayList<String>();
        list.add("default");
        list.add("default-bold");
        list.add("monospace");
        list.add("sans-serif");
        list.add("serif");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        typefaceView.setAdapter(dataAdapter);

        // A typeface value outside the five constants leaves "default" selected.
        switch(data.typeface) {
        case Content.TYPE_DEFAULT:
            typefaceView.setSelection(0);
            break;
        case Content.TYPE_DEFAULT_BOLD:
            typefaceView.setSelection(1);
            break;
        case Content.TYPE_MONOSPACE:
            typefaceView.setSelection(2);
            break;
        case Content.TYPE_SANS_SERIF:
            typefaceView.setSelection(3);
            break;
        case Content.TYPE_SERIF:
            typefaceView.setSelection(4);
            break;
        }
        typefaceView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Positions follow the list order above: 3 stores TYPE_SANS_SERIF.
                switch(position) {
                case 0:
                    data.typeface = Content.TYPE_DEFAULT;
                    break;
                case 1:
                    data.typeface = Content.TYPE_DEFAULT_BOLD;
                    break;
                case 2:
                    data.typeface = Content.TYPE_MONOSPACE;
                    break;
                case 3:
                    data.typeface = Content.TYPE_SANS_SERIF;
                    break;
                case 4:
                    data.typeface = Content.TYPE_SERIF;
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initHeight(View view) {
        heightView = view.findViewById(R.id.height);
        heightView.setText(Integer.toString(data.textHeight));
        heightView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Each edit is parsed in full; clearing the field, typing "-" or going beyond
                    // the int range stores 32, while the field keeps showing what was typed.
                    data.textHeight = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.textHeight = 32;
                }
            }
        });
    }

    private void initHorizontalAlign(View view) {
        horizontalAlignView = view.findViewById(R.id.horizontalAlign);

        List<String> list = new ArrayList<String>();
        list.add("left");
        list.add("center");
        list.add("right");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        horizontalAlignView.setAdapter(dataAdapter);

        // align modes: 0 = center, 1 = right, 2 = left
        switch(data.horizontalAlignMode) {
        case Content.HORIZONTAL_ALIGN_LEFT:
            horizontalAlignView.setSelection(0);
            break;
        case Content.HORIZONTAL_ALIGN_CENTER:
            horizontalAlignView.setSelection(1);
            break;
        case Content.HORIZONTAL_ALIGN_RIGHT:
            horizontalAlignView.setSelection(2);
            break;
        }
        horizontalAlignView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reverse mapping of the list order: position 0 stores HORIZONTAL_ALIGN_LEFT.
                switch(position) {
                    case 0:
                        data.horizontalAlignMode = Content.HORIZONTAL_ALIGN_LEFT;
                        break;
                    case 1:
                        data.horizontalAlignMode = Content.HORIZONTAL_ALIGN_CENTER;
                        break;
                    case 2:
                        data.horizontalAlignMode = Content.HORIZONTAL_ALIGN_RIGHT;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initVerticalAlign(View view) {
        verticalAlignView = view.findViewById(R.id.verticalAlign);

        List<String> list = new ArrayList<String>();
        list.add("top");
        list.add("center");
        list.add("bottom");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        verticalAlignView.setAdapter(dataAdapter);

        // align modes: 0 = center, 1 = top, 2 = bottom
        switch(data.verticalAlignMode) {
            case Content.VERTICAL_ALIGN_TOP:
                verticalAlignView.setSelection(0);
                break;
            case Content.VERTICAL_ALIGN_CENTER:
                verticalAlignView.setSelection(1);
                break;
            case Content.VERTICAL_ALIGN_BOTTOM:
                verticalAlignView.setSelection(2);
                break;
        }
        verticalAlignView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reverse mapping of the list order: position 2 stores VERTICAL_ALIGN_BOTTOM.
                switch(position) {
                    case 0:
                        data.verticalAlignMode = Content.VERTICAL_ALIGN_TOP;
                        break;
                    case 1:
                        data.verticalAlignMode = Content.VERTICAL_ALIGN_CENTER;
                        break;
                    case 2:
                        data.verticalAlignMode = Content.VERTICAL_ALIGN_BOTTOM;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initStyle(View view) {
        styleView = view.findViewById(R.id.style);

        List<String> list = new ArrayList<String>();
        list.add("normal");
        list.add("bold");
        list.add("italic");
        list.add("bold-italic");

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
        styleView.setAdapter(dataAdapter);

        // text styles: 0 = bold, 1 = bold-italic, 2 = italic, 3 = normal
        switch(data.textStyle) {
        case Content.TEXT_NORMAL:
            styleView.setSelection(0);
            break;
        case Content.TEXT_BOLD:
            styleView.setSelection(1);
            break;
        case Content.TEXT_ITALIC:
            styleView.setSelection(2);
            break;
        case Content.TEXT_BOLD_ITALIC:
            styleView.setSelection(3);
            break;
        }
        styleView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Reverse mapping of the list order: position 3 stores TEXT_BOLD_ITALIC.
                switch(position) {
                case 0:
                    data.textStyle = Content.TEXT_NORMAL;
                    break;
                case 1:
                    data.textStyle = Content.TEXT_BOLD;
                    break;
                case 2:
                    data.textStyle = Content.TEXT_ITALIC;
                    break;
                case 3:
                    data.textStyle = Content.TEXT_BOLD_ITALIC;
                    break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    private void initMargin(View view) {

        marginLayout = view.findViewById(R.id.marginLayout);

        leftMarginView = view.findViewById(R.id.left_margin);
        leftMarginView.setText(Integer.toString(data.leftMargin));
        leftMarginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Text that cannot be parsed, such as an empty field, stores 4 while the field
                    // still shows the typed text; the three margin watchers below do the same.
                    data.leftMargin = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.leftMargin = 4;
                }
            }
        });

        rightMarginView = view.findViewById(R.id.right_margin);
        rightMarginView.setText(Integer.toString(data.rightMargin));
        rightMarginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    data.rightMargin = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.rightMargin = 4;
                }
            }
        });

        topMarginView = view.findViewById(R.id.top_margin);
        topMarginView.setText(Integer.toString(data.topMargin));
        topMarginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    data.topMargin = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.topMargin = 4;
                }
            }
        });

        bottomMarginView = view.findViewById(R.id.bottom_margin);
        bottomMarginView.setText(Integer.toString(data.bottomMargin));
        bottomMarginView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    data.bottomMargin = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.bottomMargin = 4;
                }
            }
        });
    }

    private void initBorder(View view) {

        leftBorderView = view.findViewById(R.id.left_border);
        leftBorderView.setText(Integer.toString(data.leftBorder));
        leftBorderView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Unlike the margins, a border that cannot be parsed falls back to 0; all four
                    // border watchers behave alike.
                    data.leftBorder = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.leftBorder = 0;
                }
            }
        });

        rightBorderView = view.findViewById(R.id.right_border);
        rightBorderView.setText(Integer.toString(data.rightBorder));
        rightBorderView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    data.rightBorder = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.rightBorder = 0;
                }
            }
        });

        topBorderView = view.findViewById(R.id.top_border);
        topBorderView.setText(Integer.toString(data.topBorder));
        topBorderView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    data.topBorder = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.topBorder = 0;
                }
            }
        });

        bottomBorderView = view.findViewById(R.id.bottom_border);
        bottomBorderView.setText(Integer.toString(data.bottomBorder));
        bottomBorderView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    data.bottomBorder = Integer.parseInt(s.toString());
                } catch (NumberFormatException e) {
                    data.bottomBorder = 0;
                }
            }
        });
    }

    private void initPosition(View view) {

        positionView = view.findViewById(R.id.position);
        // Filled before the watcher is attached, so layer_position stays -1 and Ok does no move
        // unless the user edits this field.
        positionView.setText(Integer.toString(selected + 1));
        positionView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Converts to zero-based; with 5 entries, "5" gives 4, while "0" or "6" falls
                    // outside 0 to 4.
                    int value = Integer.parseInt(s.toString()) - 1;
                    // Out-of-range values are thrown into the same catch as unparsable text, so
                    // both reset layer_position to -1.
                    if (value > -1 && value < contents.size())
                        layer_position = value;
                    else
                        throw new NumberFormatException("layer position is invalid.");
                } catch (NumberFormatException e) {
                    layer_position = -1;
                }
            }
        });

        positionTitle = view.findViewById(R.id.position_title);
        // Shows the one-based range that the watcher accepts.
        positionTitle.setText("Position (range 1 ... " + contents.size() + "):");
    }

    private void initHideIfBlank(View view) {

        hideIfBlankView = view.findViewById(R.id.hide_if_blank);
        hideIfBlankView.setChecked(data.hideIfBlank);
        hideIfBlankView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the check box's new state, which it already has when the click listener
                // runs.
                data.hideIfBlank = ((CheckBox)view).isChecked();
            }
        });
    }

    private void initLock(View view) {

        lockView = view.findViewById(R.id.lock);
        lockView.setChecked(data.lock);
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as hideIfBlank, writing data.lock.
                data.lock = ((CheckBox)view).isChecked();
            }
        });
    }

    private void updateColorView(ImageView view, int color) {

        // The swatch has two layers: this drawable as the view's background, with a BoundsDrawable
        // of the color as the image drawn on top of it.
        Drawable alphaPattern = new AlphaPatternDrawable(10);
        // The bounds use the view's position inside its parent; when called from the init methods
        // before the first layout, all four values are 0.
        alphaPattern.setBounds(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.setBackground(alphaPattern);

        Drawable solidColor = new BoundsDrawable(color);
        solidColor.setBounds(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        view.setImageDrawable(solidColor);
    }


}
