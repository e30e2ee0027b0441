/*
 * Holds the take options for one device (a video mode, an audio mode and an audio level) and shows
 * a dialog for editing them. Each setter stores its value and, when an EventBus was supplied,
 * posts it as a Msg tagged with this class name and the device. The dialog controls call those
 * setters as soon as they change, so the new values reach the bus before Ok is pressed. Ok only
 * reports back through the Callback. For device Msg.CG the dialog has only the video row, and the
 * audio mode and level controls are left out.
 */
package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;

public class TakeOptions {
    /**
     * Guards the three option fields so setters and getters on different threads see consistent
     * values; each setter also posts while holding it, so the post calls of one instance run one
     * at a time in the order the values were stored.
     */
    private final Object fence = new Object();
    private final Context context;
    /**
     * Stamped on every posted Msg; it also decides in show() whether the audio rows are built.
     */
    private final int device;
    private final EventBus eventBus;
    /**
     * Video and audio modes hold 0, 1 or 2 from the dialog, matching the radio-button ids; the
     * setters themselves accept any int unchecked.
     */
    private int videoOptions;
    private int audioOptions;
    /**
     * Seek-bar value, 0..127 when set from the dialog; the constructor starts it at 100.
     */
    private int audioLevel;

    public TakeOptions(Context context, EventBus eventBus, int device) {
        this.context = context;
        this.eventBus = eventBus;
        this.device = device;
        // Going through the setters means that a bus, when present, receives TAKE_VIDEO_MODE 0,
        // TAKE_AUDIO_MODE 0 and TAKE_AUDIO_LEVEL 100 as soon as the object is created.
        setVideoOptions(0);
        setAudioOptions(0);
        setAudioLevel(100);
    }

    /**
     * Stores the value and posts it as a TAKE_VIDEO_MODE message; with a null bus the value is
     * only remembered.
     */
    public void setVideoOptions(int value) {
        synchronized (fence) {
            videoOptions = value;                   // remember
            if (eventBus != null)
                eventBus.post(new Msg(this.getClass().getName(), device, Msg.TAKE_VIDEO_MODE, value));
        }
    }

    public int getVideoOptions() {
        synchronized (fence) {
            return videoOptions;
        }
    }

    /**
     * Same pattern as setVideoOptions, posting TAKE_AUDIO_MODE.
     */
    public void setAudioOptions(int value) {
        synchronized (fence) {
            audioOptions = value;                   // remember
            if (eventBus != null)
                eventBus.post(new Msg(this.getClass().getName(), device, Msg.TAKE_AUDIO_MODE, value));
        }
    }

    public int getAudioOptions() {
        synchronized (fence) {
            return audioOptions;
        }
    }

    /**
     * Same pattern, posting TAKE_AUDIO_LEVEL; the dialog calls it only while the seek bar is
     * enabled.
     */
    public void setAudioLevel(int value) {
        synchronized (fence) {
            audioLevel = value;                         // remember
            if (eventBus != null)
                eventBus.post(new Msg(this.getClass().getName(), device, Msg.TAKE_AUDIO_LEVEL, value));
        }
    }

    public int getAudioLevel() {
        synchronized (fence) {
            return audioLevel;
        }
    }

    /**
     * Holds the seek bar from the most recent show() call, so the audio-mode listener can enable,
     * disable and move it; it stays null until show() builds the audio section.
     */
    private SeekBar audioBar = null;

    /**
     * Receives true when the dialog's Ok button is pressed; show() has no path that delivers
     * false.
     */
    public interface Callback {
        void response(boolean ok);
    }

    /**
     * Builds the dialog in code. Every control writes through the setters the moment it changes,
     * so Ok adds nothing but the callback.
     */
    public void show(String title, Callback callback) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 27 dp converted to pixels; at density 2.0 each side gets 54 px of padding.
        final int dpAsPixels = (int) (27 * scale);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // video cut, mix, none
        {
            LinearLayout videoLayout = new LinearLayout(context);
            videoLayout.setOrientation(LinearLayout.HORIZONTAL);
            videoLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(context);
            label.setText("Video mode");

            RadioButton[] video_radio_buttons = new RadioButton[3];
            RadioGroup video_rg = new RadioGroup(context);
            video_rg.setOrientation(LinearLayout.HORIZONTAL);
            // Button ids equal the option values, so checkedId passes straight to setVideoOptions.
            video_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    TakeOptions.this.setVideoOptions(checkedId);
                }
            });
            video_radio_buttons[0] = new RadioButton(context);
            video_radio_buttons[0].setId(0);
            video_radio_buttons[0].setText("Cut");
            if (videoOptions == 0) video_radio_buttons[0].setChecked(true);
            // Alignment only matters when the audio row, whose first button is Follow, sits below
            // this row.
            if (device != Msg.CG) {
                // pad the 'Cut' button to the width of 'Follow' so both rows of radio-buttons line up
                float followWidth = video_radio_buttons[0].getPaint().measureText("Follow");
                float cutWidth = video_radio_buttons[0].getPaint().measureText("Cut");
                // Example: if "Follow" measures 40 px and "Cut" 22 px in the button's paint, Cut
                // gets 18 px of right padding, so the Mix buttons in both rows start at the same
                // x.
                int padding = (int) (followWidth - cutWidth);

                video_radio_buttons[0].setPadding(0, 0, padding, 0);
            }
            video_rg.addView(video_radio_buttons[0]);

            video_radio_buttons[1] = new RadioButton(context);
            video_radio_buttons[1].setId(1);
            video_radio_buttons[1].setText("Mix");
            if (videoOptions == 1) video_radio_buttons[1].setChecked(true);
            video_rg.addView(video_radio_buttons[1]);

            video_radio_buttons[2] = new RadioButton(context);
            video_radio_buttons[2].setId(2);
            video_radio_buttons[2].setText("None");
            if (videoOptions == 2) video_radio_buttons[2].setChecked(true);
            video_rg.addView(video_radio_buttons[2]);

            videoLayout.addView(label);
            videoLayout.addView(video_rg);
            linearLayout.addView(videoLayout);
        }

        // audio follow, mix, none
        if (device != Msg.CG) {
            LinearLayout audioLayout = new LinearLayout(context);
            audioLayout.setOrientation(LinearLayout.HORIZONTAL);
            audioLayout.setGravity(Gravity.CENTER_VERTICAL);
            TextView label = new TextView(context);
            label.setText("Audio mode");

            RadioButton[] audio_radio_buttons = new RadioButton[3];
            RadioGroup audio_rg = new RadioGroup(context);
            audio_rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    TakeOptions.this.setAudioOptions(checkedId);
                    // Mode 2 (None) disables the bar and moves it to 0 without changing the stored
                    // level; any other mode re-enables it and restores the stored level, which the
                    // bar's listener then posts again.
                    if (audioBar != null)
                        if (audioOptions == 2) {
                            audioBar.setEnabled(false);
                            // setProgress also triggers the bar's change listener, which shows
                            // 0 but keeps the level, as the bar is disabled.
                            audioBar.setProgress(0);
                        } else {
                            audioBar.setEnabled(true);
                            audioBar.setProgress(getAudioLevel());
                        }
                }
            });
            audio_rg.setOrientation(LinearLayout.HORIZONTAL);

            audio_radio_buttons[0] = new RadioButton(context);
            audio_radio_buttons[0].setId(0);
            audio_radio_buttons[0].setText("Follow");
            if (audioOptions == 0) audio_radio_buttons[0].setChecked(true);
            audio_rg.addView(audio_radio_buttons[0]);

            audio_radio_buttons[1] = new RadioButton(context);
            audio_radio_buttons[1].setId(1);
            audio_radio_buttons[1].setText("Mix");
            if (audioOptions == 1) audio_radio_buttons[1].setChecked(true);
            audio_rg.addView(audio_radio_buttons[1]);

            audio_radio_buttons[2] = new RadioButton(context);
            audio_radio_buttons[2].setId(2);
            audio_radio_buttons[2].setText("None");
            if (audioOptions == 2) audio_radio_buttons[2].setChecked(true);
            audio_rg.addView(audio_radio_buttons[2]);

            audioLayout.addView(label);
            audioLayout.addView(audio_rg);
            linearLayout.addView(audioLayout);


            // audio level
            LinearLayout levelLayout = new LinearLayout(context);
            levelLayout.setOrientation(LinearLayout.HORIZONTAL);
            levelLayout.setGravity(Gravity.CENTER_VERTICAL);

            audioBar = new SeekBar(context);
            // The level range is 0..127.
            audioBar.setMax(127);
            // Same rule as the mode listener, applied once while building; the bar's listener is
            // not attached yet, so these calls post nothing.
            if (audioOptions == 2) {
                audioBar.setEnabled(false);
                audioBar.setProgress(0);
            } else {
                audioBar.setEnabled(true);
                audioBar.setProgress(getAudioLevel());
            }

            final TextView audioTitle = new TextView(context);
            // Shows the bar position padded to three digits, e.g. 7 as "Audio Level (007)"; in
            // mode None it reads 000.
            audioTitle.setText(String.format("Audio Level (%03d)", audioBar.getProgress()));

            audioBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    audioTitle.setText(String.format("Audio Level (%03d)", progress));
                    // A disabled bar only updates the label. This keeps setProgress(0) for mode
                    // None from overwriting the remembered level.
                    if (seekBar.isEnabled())
                        TakeOptions.this.setAudioLevel(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            levelLayout.addView(audioTitle);
            // MATCH_PARENT width lets the bar fill the space the label leaves in the row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            levelLayout.addView(audioBar, params);
            linearLayout.addView(levelLayout);
        }

        // force all linear-layouts to the same height
        int nChildren = linearLayout.getChildCount();
        int max_height = 0;
        for (int i = 0; i < nChildren; ++i) {
            View child = linearLayout.getChildAt(i);
            if (child instanceof LinearLayout)
                max_height = Math.max(Utils.getViewHeight(child), max_height);
        }
        for (int i = 0; i < nChildren; ++i) {
            View child = linearLayout.getChildAt(i);
            if (child instanceof LinearLayout) {
                // Children added with addView get layout params generated by the parent
                // LinearLayout, so getLayoutParams is non-null here.
                child.getLayoutParams().height = max_height;
            }
        }
        builder.setView(linearLayout);

        // Set up the buttons
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.response(true);
            }
        });

        final AlertDialog alert = builder.create();
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog at full brightness.
        alert.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alert.show();
    }
}
