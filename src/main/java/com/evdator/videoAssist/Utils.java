package com.evdator.videoAssist;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioDeviceInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.core.text.HtmlCompat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the package: text, files, geometry and device facts.
 */
public class Utils {

    public interface Callback {
        void response(boolean ok);
    }

    // ---- text

    /** "mm:ss"; minutes are not wrapped, so 61 minutes give "61:00". */
    public static String timeMsecToString(long msec) {
        return String.format(Locale.US, "%02d:%02d", msec / 60000, msec / 1000 % 60);
    }

    /** The first count words of text, joined by single spaces. */
    public static String getWords(String text, int count) {
        String[] words = text.trim().split("\\s+");
        return TextUtils.join(" ", Arrays.copyOf(words, Math.min(count, words.length)));
    }

    public static String getFirstWord(String text) {
        return text.trim().split("\\s+")[0];
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /** The part after the last separator, or "" when there is none. */
    public static String substringAfterLast(String str, String separator) {
        int i = str.lastIndexOf(separator);
        return i < 0 ? "" : str.substring(i + separator.length());
    }

    // ---- files

    /** False for null; a bare name is looked up relative to the working directory. */
    public static boolean exists(String filename) {
        return filename != null && new File(filename).exists();
    }

    /** Creates an empty file; false when it exists already or cannot be made. */
    public static boolean createFile(String filename) {
        try {
            return new File(filename).createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The name itself when no file has it, otherwise the first free one of name-1.ext, name-2.ext
     * and so on.
     */
    public static String nextFilename(String filename) {
        if (!exists(filename)) return filename;
        String base = FilenameUtils.removeExtension(filename);
        String ext = FilenameUtils.getExtension(filename);
        for (int n = 1; ; n++) {
            String s = base + "-" + n + (ext.isEmpty() ? "" : "." + ext);
            if (!exists(s)) return s;
        }
    }

    /** Copies in to out and closes both; true when everything was copied. */
    public static boolean fileCopy(InputStream in, OutputStream out) {
        try {
            IOUtils.copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /** Copies on a new thread, then reports the result to callback on that thread. */
    public static void fileCopy(final InputStream in, final OutputStream out, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callback.response(fileCopy(in, out));
            }
        }).start();
    }

    /** The name with its extension, without the folders. */
    public static String extractFilename(String path) {
        return FilenameUtils.getName(path);
    }

    /** Extensions, without the dot, in the order Files.predictVideoFilename tries them. */
    public static String[] getSupportedVideoFiles() {
        return new String[] { "mp4", "m4a", "ts", "mp3", "wav" };
    }

    /** Extensions, without the dot, in the order Files.predictGraphicFilename tries them. */
    public static String[] getSupportedGraphicFiles() {
        return new String[] { "xml", "pdf", "png", "jpg", "webp" };
    }

    public static boolean isVideoFile(String filename) {
        return FilenameUtils.isExtension(filename.toLowerCase(Locale.ROOT), getSupportedVideoFiles());
    }

    public static boolean isGraphicFile(String filename) {
        return FilenameUtils.isExtension(filename.toLowerCase(Locale.ROOT), getSupportedGraphicFiles());
    }

    // ---- geometry

    public static int scaleInt(int value, float scale) {
        return Math.round(value * scale);
    }

    public static float scaleFloat(float value, float scale) {
        return value * scale;
    }

    /** The height term of the reduced ratio: 9 for any 16:9 size, 3 for 4:3, 1 for 1:1. */
    public static int aspectRatio(int width, int height) {
        return height / gcd(width, height);
    }

    /** Display size and its reduced ratio, e.g. "1920x1080 (16:9)". */
    public static String DAR(int width, int height) {
        int g = gcd(width, height);
        return width + "x" + height + " (" + width / g + ":" + height / g + ")";
    }

    private static int gcd(int a, int b) {
        return b == 0 ? Math.max(a, 1) : gcd(b, a % b);
    }

    /** Makes r a square, in place, of its larger side around its centre. */
    public static void squareRect(Rect r) {
        int d = Math.max(r.width(), r.height());
        r.set(r.centerX() - d / 2, r.centerY() - d / 2, r.centerX() - d / 2 + d, r.centerY() - d / 2 + d);
    }

    /** A copy of r grown by n on every side. */
    public static Rect growRect(Rect r, int n) {
        return new Rect(r.left - n, r.top - n, r.right + n, r.bottom + n);
    }

    /** The height of text's bounds in paint, times factor (a line spacing). */
    public static int getTextHeight(String text, Paint paint, float factor) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return Math.round(bounds.height() * factor);
    }

    /** The height the view wants when nothing constrains it. */
    public static int getViewHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /** The touch point in the coordinates of the image's drawable, through the inverse image matrix. */
    public static float[] getPointerCoords(ImageView view, MotionEvent event) {
        float[] coords = { event.getX() - view.getPaddingLeft(), event.getY() - view.getPaddingTop() };
        Matrix matrix = new Matrix();
        view.getImageMatrix().invert(matrix);
        matrix.mapPoints(coords);
        return coords;
    }

    /*
     * Touch rects of the GraticulePlane buttons, from a frame rect in view pixels. GraticulePlane
     * sizes its icon font to 12 * 0.00625 * densityDpi / scale surface pixels and the surface is
     * drawn into the view at scale, so in the view an icon is u = 0.075 * densityDpi pixels
     * whatever the scale. Its buttons are ovals of about 2u around glyphs placed in multiples of
     * one glyph: corner and side buttons centre about 1.5u in from the frame edges, the centre
     * button u/2 left of the frame centre, the top one three quarters across. Each rect below
     * covers its button with some margin and stays clear of its neighbours. The option labels
     * stack up from the bottom edge around the centreX of the SSW and SSE rects, a quarter of the
     * width in from either side.
     */
    private static float u() {
        return 0.075f * Resources.getSystem().getDisplayMetrics().densityDpi;
    }

    public static RectF northWestEdgeRect(RectF r) {
        return new RectF(r.left, r.top, r.left + 3 * u(), r.top + 3 * u());
    }

    public static RectF westEdgeRect(RectF r) {
        return new RectF(r.left, r.centerY() - 1.5f * u(), r.left + 3 * u(), r.centerY() + 1.5f * u());
    }

    public static RectF southWestEdgeRect(RectF r) {
        return new RectF(r.left, r.bottom - 3 * u(), r.left + 3 * u(), r.bottom);
    }

    public static RectF northEastEdgeRect(RectF r) {
        return new RectF(r.right - 3 * u(), r.top, r.right, r.top + 3 * u());
    }

    public static RectF southEastEdgeRect(RectF r) {
        return new RectF(r.right - 3 * u(), r.bottom - 3 * u(), r.right, r.bottom);
    }

    public static RectF northNorthEastRect(RectF r) {
        float x = r.left + r.width() * 0.75f;
        return new RectF(x - 1.5f * u(), r.top, x + 1.5f * u(), r.top + 3 * u());
    }

    public static RectF centerRect(RectF r) {
        float x = r.centerX() - u() / 2;
        return new RectF(x - 1.5f * u(), r.centerY() - 1.5f * u(), x + 1.5f * u(), r.centerY() + 1.5f * u());
    }

    public static RectF southSouthEastEdgeRect(RectF r) {
        return new RectF(r.left + r.width() * 5 / 8, r.bottom - 4 * u(), r.left + r.width() * 7 / 8, r.bottom);
    }

    public static RectF southSouthWestEdgeRect(RectF r) {
        return new RectF(r.left + r.width() / 8, r.bottom - 4 * u(), r.left + r.width() * 3 / 8, r.bottom);
    }

    /** The quadrants of r. */
    public static RectF northWestRect(RectF r) {
        return new RectF(r.left, r.top, r.centerX(), r.centerY());
    }

    public static RectF northEastRect(RectF r) {
        return new RectF(r.centerX(), r.top, r.right, r.centerY());
    }

    public static RectF southWestRect(RectF r) {
        return new RectF(r.left, r.centerY(), r.centerX(), r.bottom);
    }

    public static RectF southEastRect(RectF r) {
        return new RectF(r.centerX(), r.centerY(), r.right, r.bottom);
    }

    // ---- device

    /** A random id made on first use and kept in the default preferences under "deviceId". */
    public static synchronized String id(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String id = prefs.getString("deviceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("deviceId", id).commit();
        }
        return id;
    }

    /** The app's own folder on external storage. */
    public static String appPath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath();
    }

    /** The Wi-Fi IPv4 address as dotted text, "0.0.0.0" when not connected. */
    public static String getIpAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi.getConnectionInfo().getIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >>> 24);
    }

    /** The first decoder for mime, or null. */
    public static MediaCodecInfo selectDecoder(String mime) {
        return selectCodec(mime, false);
    }

    /** The first encoder for mime, or null. */
    public static MediaCodecInfo selectEncoder(String mime) {
        return selectCodec(mime, true);
    }

    private static MediaCodecInfo selectCodec(String mime, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder() != encoder) continue;
            for (String type : info.getSupportedTypes())
                if (type.equalsIgnoreCase(mime)) return info;
        }
        return null;
    }

    public static String audioDeviceTypeToString(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC: return "built-in mic";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: return "wired headset";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: return "wired headphones";
            case AudioDeviceInfo.TYPE_LINE_ANALOG: return "line analog";
            case AudioDeviceInfo.TYPE_LINE_DIGITAL: return "line digital";
            case AudioDeviceInfo.TYPE_AUX_LINE: return "aux line";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: return "bluetooth SCO";
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: return "bluetooth A2DP";
            case AudioDeviceInfo.TYPE_HDMI: return "HDMI";
            case AudioDeviceInfo.TYPE_HDMI_ARC: return "HDMI ARC";
            case AudioDeviceInfo.TYPE_USB_DEVICE: return "USB device";
            case AudioDeviceInfo.TYPE_USB_ACCESSORY: return "USB accessory";
            case AudioDeviceInfo.TYPE_USB_HEADSET: return "USB headset";
            case AudioDeviceInfo.TYPE_DOCK: return "dock";
            case AudioDeviceInfo.TYPE_TELEPHONY: return "telephony";
            case AudioDeviceInfo.TYPE_FM_TUNER: return "FM tuner";
            case AudioDeviceInfo.TYPE_TV_TUNER: return "TV tuner";
            case AudioDeviceInfo.TYPE_IP: return "IP";
            case AudioDeviceInfo.TYPE_BUS: return "bus";
            case AudioDeviceInfo.TYPE_REMOTE_SUBMIX: return "remote submix";
            default: return "type " + type;
        }
    }

    /** Starts MainActivity as a fresh task, clearing whatever task it was in. */
    public static void restartMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
