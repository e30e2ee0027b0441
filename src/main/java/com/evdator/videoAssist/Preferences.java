/*
 * Reads the app's settings from the default SharedPreferences and turns stored strings and
 * booleans into typed values that the rest of the program uses: layout mode, output kind, frame
 * size, encoder rates, audio devices, speech settings and stored URI shortcuts. Most getters start
 * from a hard-coded default and keep it when the key is absent or its value cannot be read or
 * parsed, sometimes logging the exception. bitRate, iFrameInterval and microphoneGain also write
 * back: they overwrite an out-of-range stored value and return the default. Frame width and height
 * both come from the one "video_format" string, and aspectRatio compares the two.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences {
    private static final String TAG = "Preferences";
    private static final boolean VERBOSE = false;
    /**
     * The single store that every getter reads, taken once at construction; the three
     * range-checking getters also write to it.
     */
    private final SharedPreferences settings;
    /**
     * Layout codes returned by layout(); isRemote_server and isRemote_client compare against them.
     */
    public static final int TABLET = 0;
    public static final int PHONE = 1;
    public static final int REMOTE_SERVER = 2;
    public static final int REMOTE_CLIENT = 3;

    Preferences(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * An unknown stored string matches no case and leaves PHONE, as does a read failure. For
     * example, "multiview" gives REMOTE_SERVER (2) and "client" gives REMOTE_CLIENT (3).
     */
    public int layout() {
        int layout = PHONE;
        try {
            String layout_str = settings.getString("layout", "phone");
            switch(layout_str) {
                case "phone":
                   layout = PHONE;
                   break;
                case "tablet":
                    layout = TABLET;
                    break;
                case "multiview":
                    layout = REMOTE_SERVER;
                    break;
                case "client":
                    layout = REMOTE_CLIENT;
                    break;

            }
        }
        catch (Exception e) {
            // setting not found
        }
        return layout;
    }

    /**
     * Only two answers are possible: a square frame gives 1x1, and every other size, including
     * 640x360 or 854x480, is reported as 16x9.
     */
    public Preferences.AspectRatio aspectRatio() {
        return (frameWidth()==frameHeight()) ? Preferences.AspectRatio.ASPECT_1x1 : Preferences.AspectRatio.ASPECT_16x9;
    }

    public enum AspectRatio {ASPECT_16x9, ASPECT_1x1}

    /**
     * Output codes; bitRate and iFrameInterval take one of these to choose between the RECORD keys
     * and the streaming keys.
     */
    public static final int RECORD = 0;
    public static final int RTSP = 1;
    public static final int JUICE = 2;


    /**
     * Matching uses contains rather than equality and is tested in the order record, rtsp, juice,
     * so a value containing both "record" and "rtsp" gives RECORD. A value that matches nothing
     * keeps 0, which equals RECORD.
     */
    public int output() {
        int output = 0;
        try {
            String output_str = settings.getString("output", "record");
            if (output_str.contains("record"))
                output = RECORD;
            else if (output_str.contains("rtsp"))
                output = RTSP;
            else if (output_str.contains("juice"))
                output = JUICE;
        }
        catch (Exception e) {
            // setting not found
        }
        return output;
    }



    /**
     * The default is true when the key is missing, but false when the read throws, for example
     * when the key holds a non-boolean value.
     */
    public boolean useCamera2Api() {
        boolean api = true;
        try {
            api = settings.getBoolean("useCamera2Api", true);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            api = false;
        }
        return api;
    }

    /**
     * Same split as useCamera2Api: true when absent, false when the stored value cannot be read as
     * a boolean.
     */
    public boolean takeSelectsNextItem() {
        boolean selectNext = true;
        try {
            selectNext = settings.getBoolean("takeSelectsNextItem", true);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
            selectNext = false;
        }
        return selectNext;
    }

    public boolean wakeLock() {
        boolean wakeLock = false;
        try {
            wakeLock = settings.getBoolean("wakeLock", false);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return wakeLock;
    }

    public boolean useBluetooth() {
        boolean useBluetooth = false;
        try {
            useBluetooth = settings.getBoolean("useBluetooth", false);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return useBluetooth;
    }

    /**
     * Returns null when no device is stored or the read fails, so callers must handle null.
     */
    public String bluetoothDevice() {
        String device = null;
        try {
            device = settings.getString("bluetoothDevice", null);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return device;
    }

    public boolean useNsd() {
        boolean useNsd = false;
        try {
            useNsd = settings.getBoolean("nsd", false);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return useNsd;
    }

    public boolean toastNsd() {
        boolean toast = false;
        try {
            toast = settings.getBoolean("toastNsd", false);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return toast;
    }

    public String groupName() {
        String name = "ABC";
        try {
            name = settings.getString("groupname", "ABC");
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return name;
    }

    public String userName() {
        String name = "jdoe";
        try {
            name = settings.getString("username", "jdoe");
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return name;
    }

    /**
     * Square formats are tested first and borrow the height: "720p ... (1:1)" gives frameHeight()
     * = 720, so the width is also 720. Otherwise the leading resolution tag picks the width, and
     * an unrecognised tag keeps 1280.
     */
    public int frameWidth() {
        String frame_size = "720p";
        // W x H (16:9)
        int frame_width = 1280;
        try {
            frame_size = settings.getString("video_format", "720p 1280x720 (16:9)");

            // This test must stay ahead of the prefix tests; otherwise "1080p ... (1:1)" would get
            // width 1920 instead of 1080.
            if (frame_size.endsWith("(1:1)"))
                frame_width = frameHeight();
            else if (frame_size.startsWith("1080p"))
                frame_width = 1920;
            else if (frame_size.startsWith("720p"))
                frame_width = 1280;
            else if (frame_size.startsWith("480p"))
                frame_width = 854;
            else if (frame_size.startsWith("360p"))
                frame_width = 640;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return frame_width;
    }

    /**
     * Only the prefix is checked, so square and 16:9 formats with the same tag share one height.
     * An unknown tag keeps 720.
     */
    public int frameHeight() {
        String frame_size = "360p";
        int frame_height = 720;
        try {
            frame_size = settings.getString("video_format", "720p 1280x720 (16:9)");
            if (frame_size.startsWith("1080p"))
                frame_height = 1080;
            else if (frame_size.startsWith("720p"))
                frame_height = 720;
            else if (frame_size.startsWith("480p"))
                frame_height = 480;
            else if (frame_size.startsWith("360p"))
                frame_height = 360;
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return frame_height;
    }

    /**
     * Stored values are kbit/s strings, and the result is in bit/s. The fallback is 4000 for
     * RECORD and 2000 for any other output code.
     */
    public int bitRate(int output) {

        // bitRate should be in biterates per second
        int bitRate;
        if (output == RECORD)
            bitRate = 4000;
        else
            bitRate = 2000;
        try {
            String rate;
            if (output == RECORD)
                rate = settings.getString("bitRateKbits", "4000");
            else
                rate = settings.getString("streaming_bitRateKbits", "2000");
            // An unparsable string such as "4 Mbit" throws here, is logged, and leaves the default
            // in place.
            bitRate = Integer.parseInt(rate);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Check if the expected input bitrate makes sense
        // TODO: replace the hard coded numbers below with variables, dependent on resolution
        // (preferably fetched from the camera manager)
        if (bitRate < 500 || bitRate > 10000) {
            // Accepted range is 500 to 10000 kbit/s inclusive. A value such as "20000" rewrites
            // this output's key with its default through apply(), which writes in the background,
            // and returns 4,000,000 or 2,000,000. Otherwise "3000" becomes 3,000,000; the maximum
            // of 10,000,000 fits in an int.
            SharedPreferences.Editor editor = settings.edit();
            if (output == RECORD)
                editor.putString("bitRateKbits", "4000");
            else
                editor.putString("streaming_bitRateKbits", "2000");
            editor.apply();
            return (output == RECORD) ? 4000000 : 2000000;
        }
        return bitRate*1000;         // to bits per second
    }

    /**
     * A read or parse failure keeps 5 for both outputs. Only a parsed value outside 0 to 10
     * inclusive triggers the reset below.
     */
    public int iFrameInterval(int output) {

        int iFrameInterval = 5;
        try {
            String interval;
            if (output == RECORD)
                interval = settings.getString("iFrameInterval", "5");
            else
                interval = settings.getString("streaming_iFrameInterval", "5");
            iFrameInterval = Integer.parseInt(interval);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Check if the expected input interval makes sense
        if (iFrameInterval < 0 || iFrameInterval > 10) {
            // The reset value differs by output: "5" for RECORD and "1" for streaming, and the
            // returned value matches what is written.
            SharedPreferences.Editor editor = settings.edit();
            if (output == RECORD)
                editor.putString("iFrameInterval", "5");
            else
                editor.putString("streaming_iFrameInterval", "1");
            editor.apply();
            return (output == RECORD) ? 5 : 1;
        }
        return iFrameInterval;
    }

    /**
     * Returns -1 when the key is absent, null or not an integer.
     */
    public int audioInputDevice() {
        int audioInputDevice = -1;
        try {
            String input = settings.getString("audioInputDevice", String.valueOf(-1));
            // requireNonNull turns a stored null into an exception, which the catch absorbs, so -1
            // is kept.
            audioInputDevice = Integer.parseInt(Objects.requireNonNull(input));
        }
        catch (Exception e) {
            // bad format in prefs
        }
        return audioInputDevice;
    }

    /**
     * Same parsing and -1 fallback as audioInputDevice, under its own key.
     */
    public int audioOutputDevice() {
        int audioOutputDevice = -1;
        try {
            String output = settings.getString("audioOutputDevice", String.valueOf(-1));
            audioOutputDevice = Integer.parseInt(Objects.requireNonNull(output));
        }
        catch (Exception e) {
            // bad format in prefs
        }
        return audioOutputDevice;
    }

    /**
     * Accepted range is 0 to 50 inclusive. Anything outside, such as 60, resets the stored key to
     * "4" and returns 4.
     */
    public int microphoneGain() {
        int microphoneGain = 4;

        try {
            String gain = settings.getString("microphoneGain", Integer.toString(4));
            microphoneGain = Integer.parseInt(gain);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        // Check if the gain makes sense
        if (microphoneGain < 0 || microphoneGain > 50) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("microphoneGain", Integer.toString(4));
            editor.apply();
            return 4;
        }
        return microphoneGain;
    }

    public boolean muteMicMonitoring() {
        boolean mute = true;
        try {
            mute = settings.getBoolean("muteMicMonitoring", true);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return mute;
    }

    public boolean multiplePrelisten() {
        boolean multiple = false;
        try {
            multiple = settings.getBoolean("multiplePrelisten", false);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return multiple;
    }

    public String recordFileNameTag() {
        String tag = "movie";
        try {
            tag = settings.getString("fileNameTag", "movie");
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return tag;
    }

    public String pictureFileNameTag() {
        String tag = "picture";
        try {
            tag = settings.getString("pictureFileNameTag", "picture");
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return tag;
    }

    /**
     * A successful read of an absent key yields "" rather than the local initial value, which is
     * returned only if getString throws.
     */
    public String gitHubUser() {
        String user = "movie";
        try {
            user = settings.getString("gitHubUsername", "");
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return user;
    }

    /**
     * As with gitHubUser, an absent key gives "", not the initial value.
     */
    public String gitHubPassword() {
        String password = "movie";
        try {
            password = settings.getString("gitHubPassword", "");
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return password;
    }

    /**
     * The GitHub API that shows are exported to and imported from.
     */
    public String gitHubApi() {
        String api = "https://api.github.com";
        try {
            api = settings.getString("gitHubApi", api);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return api;
    }

    /**
     * The juice server, "host:port".
     */
    public String juiceServer() {
        String server = "localhost:3478";
        try {
            server = settings.getString("juiceServer", server);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return server;
    }


    /**
     * Scans keys uri1 to uri20 in order. Each value is JSON array text holding exactly one object
     * with "uri" and "code" fields. The first entry whose code equals the shortcut wins: with
     * shortcut "7", the entry [{"uri":" cam1 ","code":"7"}] returns "cam1". Entries with other
     * array lengths are ignored, and null is returned when nothing matches.
     */
    public String shortcutToUri(String shortcut) {

        for (int i = 0; i < 20; i++) {
            // The try sits inside the loop, so a malformed entry or missing field only skips that
            // key and the scan continues.
            try {
                String key = "uri" + (i+1);
                if (VERBOSE)
                    Log.e(TAG, "shortcuttouri getting " + key);
                String uri_str = settings.getString(key, null);
                if (uri_str != null) {
                    JSONArray uriArray = new JSONArray(uri_str);
                    if (uriArray.length() == 1) {
                        JSONObject obj = uriArray.getJSONObject(0);
                        String uri = obj.getString("uri");
                        String sc = obj.getString("code");
                        if (shortcut.contentEquals(sc))
                            return uri.trim();
                    }
                }
            }
            catch (Exception e) {
                if (VERBOSE)
                    Log.e(TAG, e.toString());
            }
        }
        return null;

    }

    /**
     * index is zero-based and maps to key "uri" + (index+1), so index 0 reads uri1. Returns null
     * for an absent, malformed or multi-element entry.
     */
    public JSONObject getUri(int index) {
        try {
            String key = "uri" + (index+1);
            String uri_str = settings.getString(key, null);
            if (uri_str != null) {
                JSONArray uriArray = new JSONArray(uri_str);
                if (uriArray.length() == 1) {
                    return uriArray.getJSONObject(0);
                }
            }
        }
        catch (Exception e) {
            // bad format in prefs
        }
        return null;
    }

    /**
     * These plain reads have no catch, so a value of another type under the key reaches the caller
     * as an exception.
     */
    public String graphicsPath() {
        return settings.getString("graphicPath", "");
    }

    public String videoPath() {
        return settings.getString("videoPath", "");
    }

    public String ttsEngine() {
        return settings.getString("ttsEngine", "com.google.android.tts");
    }
    /**
     * Speed is stored as a string and parsed; an unparsable value keeps 1.0.
     */
    public float ttsSpeed() {
        float speed = (float) 1.0;
        try {
            speed = Float.parseFloat(settings.getString("ttsSpeed", "1.0"));
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return speed;
    }
    /**
     * Parsed the same way as ttsSpeed, with the same 1.0 fallback.
     */
    public float ttsPitch() {
        float pitch = (float) 1.0;
        try {
            pitch = Float.parseFloat(settings.getString("ttsPitch", "1.0"));
        }
        catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return pitch;
    }

    public boolean persistentTakeOptions() {
        return settings.getBoolean("persistentTakeOptions", false);
    }

    /**
     * Each call re-reads the layout setting, so the result follows changes made after
     * construction.
     */
    public boolean isRemote_server() {
        return layout()==REMOTE_SERVER;
    }

    public boolean isRemote_client() {
        return layout()==REMOTE_CLIENT;
    }
}
