/*
 * Shows the app's settings screen: the activity installs a toolbar with an up arrow and hosts a
 * preference fragment built from an XML resource. The fragment fills several list preferences at
 * runtime from bonded bluetooth devices, installed text-to-speech engines and the current audio
 * input and output devices. It then attaches click actions for opening system speech settings,
 * clearing a stored value and emailing the device uri. Summaries are rebuilt on start and on every
 * shared preference change, while the listener is registered in preference creation and removed in
 * onDestroy. Leaving by the up arrow or back key restarts the main activity.
 */
package com.evdator.videoAssist;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * SettingsActivity provides the user interface for the settings of the app.
 **/

public class SettingsActivity extends AppCompatActivity {
    /**
     * Replaces whatever sits in the settings container with a new fragment, so the preference tree
     * is always built fresh through onCreatePreferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The up arrow reports the android.R.id.home item, which onOptionsItemSelected turns
            // into a restart of the main activity.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        // Only the home item triggers a restart; every item, home included, is still passed to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            Utils.restartMainActivity(getBaseContext());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity first, and the main activity is then started
        // again from the base context.
        super.onBackPressed();
        Utils.restartMainActivity(getBaseContext());
    }

    /**
     * Owns every preference on the screen and listens to the shared preferences so that any stored
     * change redraws all summaries through updateSummary.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements
            SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.settings, rootKey);

            // Only bonded devices whose major class is COMPUTER or PHONE are offered. If nothing
            // is bonded, the entries from the XML stay. If devices are bonded but none match, the
            // list becomes empty. A device without bluetooth has no adapter and keeps them too.
            ListPreference lp = (ListPreference) findPreference("bluetoothDevice");
            if (lp != null && BluetoothAdapter.getDefaultAdapter() != null) {
                try {
                    Set<BluetoothDevice> pairedDevices =
                            BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    if (pairedDevices.size() > 0) {
                        ArrayList<CharSequence> entries = new ArrayList<>();
                        ArrayList<CharSequence> entryValues = new ArrayList<>();
                        for (BluetoothDevice pairedDevice : pairedDevices) {
                            // Only the major device class is compared, so any phone or computer
                            // subtype qualifies.
                            final int deviceClassMajor =
                                    pairedDevice.getBluetoothClass().getMajorDeviceClass();
                            if (deviceClassMajor == BluetoothClass.Device.Major.COMPUTER ||
                                    deviceClassMajor == BluetoothClass.Device.Major.PHONE) {
                                // The device name is both the shown entry and the stored value
                                entries.add(pairedDevice.getName());
                                entryValues.add(pairedDevice.getName());
                            }
                        }
                        lp.setEntries(entries.toArray(new CharSequence[0]));
                        lp.setEntryValues(entryValues.toArray(new CharSequence[0]));
                    }
                } catch (SecurityException e) {
                    // Without bluetooth permission the list stays as it is
                }
            }

            // The engine name is used as both the label and the stored value, so a saved choice
            // matches only while an engine of that name stays installed.
            lp = (ListPreference) findPreference("ttsEngine");
            if (lp != null) {
                // The engine is created only to read the installed engine list, and it is shut
                // down before this method returns, so the init callback does nothing.
                final TextToSpeech tts =
                        new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                // Nothing to do
                            }
                        });
                List<CharSequence> entries = new ArrayList<>();
                for (TextToSpeech.EngineInfo engineInfo : tts.getEngines()) {
                    entries.add(engineInfo.name);
                }
                CharSequence[] engines = entries.toArray(new CharSequence[0]);
                lp.setEntries(engines);
                lp.setEntryValues(engines);
                tts.getDefaultEngine();
                tts.shutdown();
            }

            Preference pref = findPreference("ttsSettings");
            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        // Opens the system text-to-speech settings screen through its settings
                        // action string.
                        intent.setAction("com.android.settings.TTS_SETTINGS");
                        // The new task flag starts the system screen in a task of its own.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        // true if the click was handled
                        return true;
                    }
                });
            }

            // A single AudioManager serves both device lists below.
            AudioManager audioManager =
                    (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            lp = (ListPreference) findPreference("audioInputDevice");
            if (lp != null) {
                // Labels and values are appended in the same order, so the label at each index
                // matches the id at that index.
                AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
                List<CharSequence> audioDeviceIds = new ArrayList<>();
                List<CharSequence> audioDeviceNames = new ArrayList<>();
                // The first choice stores -1 to stand for the system default. With two inputs
                // whose ids are 7 and 12, the values become -1, 7 and 12.
                audioDeviceNames.add("System default (input)");
                audioDeviceIds.add("-1");
                for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                    // The label joins the product name and the device type text, while the stored
                    // value is the numeric device id, which is why the summary later shows
                    // getEntry instead of getValue.
                    audioDeviceNames.add(audioDeviceInfo.getProductName() + " " +
                            Utils.audioDeviceTypeToString(audioDeviceInfo.getType()));
                    audioDeviceIds.add(String.valueOf(audioDeviceInfo.getId()));
                }
                CharSequence[] audioDeviceIdsArray = audioDeviceIds.toArray(new CharSequence[0]);
                lp.setEntries(audioDeviceNames.toArray(new CharSequence[0]));
                lp.setEntryValues(audioDeviceIdsArray);
            }

            lp = (ListPreference) findPreference("audioOutputDevice");
            if (lp != null) {
                AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
                List<CharSequence> audioDeviceIds = new ArrayList<>();
                List<CharSequence> audioDeviceNames = new ArrayList<>();
                // Same layout as the input list: -1 for the system default first, then one id per
                // output device.
                audioDeviceNames.add("System default (output)");
                audioDeviceIds.add("-1");
                for (AudioDeviceInfo audioDeviceInfo : audioDevices) {
                    audioDeviceNames.add(audioDeviceInfo.getProductName() + " " +
                            Utils.audioDeviceTypeToString(audioDeviceInfo.getType()));
                    audioDeviceIds.add(String.valueOf(audioDeviceInfo.getId()));
                }
                CharSequence[] audioDeviceIdsArray = audioDeviceIds.toArray(new CharSequence[0]);
                lp.setEntries(audioDeviceNames.toArray(new CharSequence[0]));
                lp.setEntryValues(audioDeviceIdsArray);
            }
            // From here on, every write to these shared preferences, including the one made by the
            // clear cache dialog, calls onSharedPreferenceChanged.
            Objects.requireNonNull(getPreferenceManager().getSharedPreferences())
                    .registerOnSharedPreferenceChangeListener(this);
            final Preference clearcache_button = findPreference("clearCache");
            if (clearcache_button!= null) {
                clearcache_button.
                        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Asks for confirmation first; only the Ok button changes anything.
                        AlertDialog.Builder builder =
                                new AlertDialog.Builder(clearcache_button.getContext());
                        builder.setTitle("Clear cache");
                        builder.setMessage("Are you sure?");
                        builder.setPositiveButton("Ok",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        SharedPreferences preferences =
                                                PreferenceManager.
                                                        getDefaultSharedPreferences(getContext());
                                        SharedPreferences.Editor editor = preferences.edit();
                                        // Overwrites the stored services value with an empty
                                        // string, which counts as a preference change and
                                        // refreshes the summaries.
                                        editor.putString("services", "");
                                        editor.apply();
                                    }
                                });
                        builder.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                });
                        builder.show();
                        return true;
                    }
                });
            }

            Preference email_deviceId_button = findPreference("email_deviceId");
            if (email_deviceId_button != null) {
                email_deviceId_button.
                        setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // ACTION_SENDTO with a bare mailto uri limits the chooser to mail apps,
                        // leaving the recipient for the user to fill in.
                        Uri uri = Uri.parse("mailto:");
                        // Create the intent with the SENDTO action
                        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, uri);
                        // Show a prefilled subject field
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "VideoAssist device uri");
                        // Show a default body text
                        sendIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                "The Uri for connection is: juice://" + Utils.id(getContext()));
                        // Use createChooser to always give the user
                        // confirmation if multiple applications
                        // could be used to complete this action.
                        // If you don't use createChooser Android would
                        // just use the default and open directly, no alternative.
                        startActivity(Intent.createChooser(
                                sendIntent, "Select the mail application"));
                        // true if the click was handled
                        return true;
                    }
                });
            }
            // Builds twenty UriPreference objects with the screen, numbered 1 to 20.
            PreferenceScreen ps = getPreferenceManager().getPreferenceScreen();
            for (int i = 0; i < 20; i++) {
                new UriPreference(ps, i + 1);
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Every key triggers a full rebuild of all summaries, not just the one that changed.
            updateSummary();
        }

        @Override
        public void onDestroy() {
            // Matches the registration made in onCreatePreferences, so the fragment stops getting
            // callbacks once it is destroyed.
            Objects.requireNonNull(getPreferenceManager().getSharedPreferences())
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onStart() {
            super.onStart();
            // The change listener only reacts to writes, so this call fills in the summaries when
            // the screen first appears.
            updateSummary();
        }

        /**
         * Refreshes the storage provider roots and then sets every summary and enabled state from
         * the current values. The steps run in a fixed order, and any exception stops all the
         * steps after it.
         */
        private void updateSummary() {
            try {
                ContentResolver contentResolver = requireActivity().getContentResolver();
                // Builds the roots uri for the app's documents provider authority.
                Uri uri = DocumentsContract.buildRootsUri("com.evdator.videoAssist.StorageProvider");
                // Notifies observers of that uri that it changed, without asking for a network
                // sync.
                contentResolver.notifyChange(uri, null, false);

                ListPreference lp = (ListPreference) findPreference("layout");
                if (lp != null) {
                    lp.setSummary("Phone, tablet, multiview or client, currently " + lp.getValue());
                }

                lp = (ListPreference) findPreference("output");
                if (lp != null) {
                    lp.setSummary("Record, rtsp or juice, currently " + lp.getValue());
                }

                Preference pref;
                pref = findPreference("microphoneGain");
                if (pref != null) {
                    EditTextPreference etp = (EditTextPreference) pref;
                    etp.setSummary(
                            "Range 1 to 50, default is 4, currently " + etp.getText() +
                                    " (will cause distortion and/or noise if too high)");
                }

                lp = (ListPreference) findPreference("audioInputDevice");
                if (lp != null) {
                    // getEntry returns the label whose value matches the stored id, or null if no
                    // stored id matches a listed device.
                    lp.setSummary("Input device, currently " + lp.getEntry());
                }

                lp = (ListPreference) findPreference("audioOutputDevice");
                if (lp != null) {
                    lp.setSummary("Output device, currently " + lp.getEntry());
                }

                lp = (ListPreference) findPreference("ttsEngine");
                if (lp != null) {
                    lp.setSummary(
                            "Tts engine, currently " + lp.getValue());
                }

                pref = findPreference("ttsSpeed");
                if (pref != null) {
                    EditTextPreference etp = (EditTextPreference) pref;
                    etp.setSummary(
                            "Tts speed, range 0.5 to 1.5, default is 1.0, currently " + etp.getText());
                }

                pref = findPreference("ttsPitch");
                if (pref != null) {
                    EditTextPreference etp = (EditTextPreference) pref;
                    etp.setSummary(
                            "Tts pitch, range 0.5 to 1.5, default is 1.0, currently " + etp.getText());
                }

                // From here on, the lookups have no null checks, so a missing key throws and
                // leaves the rest of the summaries unchanged.
                lp = (ListPreference) findPreference("video_format");
                lp.setSummary("Video format, currently " + lp.getValue());

                pref = findPreference("bitRateKbits");
                EditTextPreference etp = (EditTextPreference) pref;
                etp.setSummary("Video encoding bit rate in kbit/s, range 500 to 10000, currently " + etp.getText());

                pref = findPreference("iFrameInterval");
                etp = (EditTextPreference) pref;
                etp.setSummary("I-frame interval in seconds, range 0 to 10 seconds, currently " + etp.getText());

                pref = findPreference("streaming_bitRateKbits");
                etp = (EditTextPreference) pref;
                etp.setSummary("Video encoding bit rate in kbit/s, range 500 to 10000, currently " + etp.getText());

                pref = findPreference("streaming_iFrameInterval");
                etp = (EditTextPreference) pref;
                etp.setSummary("I-frame interval in seconds, range 0 to 10 seconds, currently " + etp.getText());

                // These three stay as plain lookups, because they are enabled or disabled together
                // with the group and user fields below.
                CheckBoxPreference cbp = (CheckBoxPreference) findPreference("nsd");
                CheckBoxPreference cbp_toastNsd = (CheckBoxPreference) findPreference("toastNsd");
                Preference b_clearCache = findPreference("clearCache");


                pref = findPreference("groupname");
                etp = (EditTextPreference) pref;
                etp.setSummary("Name of your local wifi group, no spaces, currently " + etp.getText());
                EditTextPreference etp_groupname = etp;

                pref = findPreference("username");
                etp = (EditTextPreference) pref;
                etp.setSummary("Name of user, no spaces, currently " + etp.getText());
                EditTextPreference etp_username = etp;


                // The NSD toast, group name, user name and clear cache items are editable only
                // while nsd is checked. If the nsd preference is absent or unchecked, all four are
                // disabled.
                if (cbp != null && cbp.isChecked()) {
                    cbp_toastNsd.setEnabled(true);
                    etp_groupname.setEnabled(true);
                    etp_username.setEnabled(true);
                    b_clearCache.setEnabled(true);
                } else {
                    cbp_toastNsd.setEnabled(false);
                    etp_groupname.setEnabled(false);
                    etp_username.setEnabled(false);
                    b_clearCache.setEnabled(false);
                }

                pref = findPreference("fileNameTag");
                etp = (EditTextPreference) pref;
                etp.setSummary("Tag prefixing recorded filename, currently " + etp.getText());

                pref = findPreference("pictureFileNameTag");
                etp = (EditTextPreference) pref;
                etp.setSummary("Tag prefixing picture filename, currently " + etp.getText());

                cbp = (CheckBoxPreference) findPreference("useBluetooth");
                lp = (ListPreference) findPreference("bluetoothDevice");
                // getEntry is null when nothing is selected or when the saved name is not among
                // the entries, for example after that device has been unpaired.
                if (lp.getEntry() != null) {
                    lp.setSummary("Bluetooth paired device, currently " + lp.getEntry());
                } else {
                    lp.setSummary("Select a bluetooth paired device");
                }
                // The device list can be changed only while useBluetooth exists and is checked.
                lp.setEnabled(cbp != null && cbp.isChecked());

                pref = findPreference("email_deviceId");
                // Shows the same juice uri that the email action sends, so the user can read it
                // without mailing it.
                pref.setSummary("Device uri is juice://" + Utils.id(getContext()));
            } catch (Exception e) {
                // Missing preferences stop the summary update silently
            }

        }
    };
}
