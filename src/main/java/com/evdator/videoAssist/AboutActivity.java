/*
 * Shows an about page in a WebView. If the launching intent carries a non-empty "url" extra, that
 * page is loaded. Otherwise an HTML page is built from the app name and version, a fixed list of
 * open source notices and a device report covering build, GL, display, codec, storage, audio,
 * network and streaming details. The GL strings are read only while a temporary offscreen EGL
 * context is current. If an exception reaches the catch, the header becomes "error<p>", and the
 * device section stays "error<p>" when the failure comes before the report is assigned. The home
 * item and back both restart the main activity through Utils.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.OffscreenSurface;

// about the app
public class AboutActivity extends AppCompatActivity {

    /**
     * Chooses between loading an external URL and building a local HTML page. The toolbar setup
     * runs first in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // The toolbar becomes the action bar so the up arrow is shown, and its clicks arrive in
        // onOptionsItemSelected as android.R.id.home. A "title" extra replaces the default title
        // only when it is present.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getIntent().getStringExtra("title");
            if (title != null) { actionBar.setTitle(title); }
        }

        String appHeader;
        // Preset so that a failure inside the try block before the report is assigned still leaves
        // a marker in the device section. appHeader needs no preset because both the try and the
        // catch assign it before loadData reads it.
        String deviceInfo = "error<p>";
        WebView webView = findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();
        // The setting applies to whichever content the WebView shows, the loaded URL or the
        // generated page.
        settings.setJavaScriptEnabled(true);

        // load the given url
        String url = getIntent().getStringExtra("url");
        // An empty string counts as no URL, so it falls through to the generated page.
        if (url != null && url.length() > 0) { webView.loadUrl(url); }

        else {

            try {

                // The app label comes from PackageManager as a CharSequence and is cast to String.
                // The version comes from this package's PackageInfo.
                PackageManager manager = getPackageManager();
                PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
                ApplicationInfo applicationInfo = getApplicationInfo();
                String appName = (String) manager.getApplicationLabel(manager.getApplicationInfo(applicationInfo.packageName, 0));
                appHeader = "<p><b>" + appName + "</b><br>Version " + info.versionName + "<br>Copyright (c) 2018 Chris Example<br>";

                // make a GL context current on an offscreen surface so the GL strings can be queried
                // glGetString only returns values while a GL context is current, so a 1x1
                // offscreen surface is made current before the GL strings are read.
                EglCore eglCore = new EglCore(null, EglCore.FLAG_TRY_GLES3);
                OffscreenSurface offscreenSurface = new OffscreenSurface(eglCore, 1, 1);
                offscreenSurface.makeCurrent();

                // getRealSize reports the full physical display size, including areas taken by
                // system bars, rather than the app window size.
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);

                // Joins the ABIs with ", " and no trailing separator. For example, {"arm64-v8a",
                // "armeabi-v7a"} gives "arm64-v8a, armeabi-v7a", and an empty array gives "".
                String[] abis = Build.SUPPORTED_ABIS;
                StringBuilder abilist = new StringBuilder();
                for (int i = 0; i < abis.length; i++) {
                    if (i == (abis.length - 1)) { abilist.append(abis[i]); }
                    else { abilist.append(abis[i]).append(", "); }
                }

                // selected codecs
                MediaCodecInfo codecInfo = Utils.selectDecoder(MediaFormat.MIMETYPE_VIDEO_AVC);
                // For each of the four lookups, a found codec shows as its name plus "(hardware)"
                // or "(software)", and "?" stays when Utils returns null.
                String videoDecoderName = "?";
                if (codecInfo != null) {
                    videoDecoderName = codecInfo.getName() + (codecInfo.isHardwareAccelerated() ? " (hardware)" : " (software)");
                }

                codecInfo = Utils.selectDecoder(MediaFormat.MIMETYPE_AUDIO_AAC);
                String audioDecoderName = "?";
                if (codecInfo != null) {
                    audioDecoderName = codecInfo.getName() + (codecInfo.isHardwareAccelerated() ? " (hardware)" : " (software)");
                }

                codecInfo = Utils.selectEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
                String videoEncoderName = "?";
                if (codecInfo != null) {
                    videoEncoderName = codecInfo.getName() + (codecInfo.isHardwareAccelerated() ? " (hardware)" : " (software)");
                }

                codecInfo = Utils.selectEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
                String audioEncoderName = "?";
                if (codecInfo != null) {
                    audioEncoderName = codecInfo.getName() + (codecInfo.isHardwareAccelerated() ? " (hardware)" : " (software)");
                }

                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The device's preferred output rate comes back as a string property and is shown
                // as is. The frames-per-buffer and duration lines below are fixed text matching
                // the 960-frame, 20 ms burst that AudioMixer uses (960 / 48000 = 0.02 s).
                String rate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

                // Builds the report as HTML sections separated by <hr>. The GL strings here depend
                // on the offscreen context made current above. Utils.getIpAddress and Utils.id are
                // each called twice, once for their own line and once inside the rtsp and juice
                // addresses.
                deviceInfo =
                    "<p><b>Device info</b><br>" +
                    "Manufacturer " + Build.MANUFACTURER + "<br>" +
                    "Brand "+ Build.BRAND +"<br>" +
                    "Model " + Build.MODEL + "<br>" +
                    "Android version "+ Build.VERSION.RELEASE +" ("+Build.VERSION.SDK_INT + ")<br>" +
                    "ABI's "+ abilist + "<br>" +
                    "Gl vendor "+ GLES20.glGetString(GLES20.GL_VENDOR) + "<br>" +
                    "Gl version "+ GLES20.glGetString(GLES20.GL_VERSION) + "<br>" +
                    "Gl renderer "+ GLES20.glGetString(GLES20.GL_RENDERER) +
                    "<br><hr><b>Display</b><br>" +
                    "Size " + Utils.DAR(size.x, size.y) + "<br>" +
                    "Density Dpi "+ getResources().getDisplayMetrics().densityDpi + "<br>" +
                    "Scaled Density "+ getResources().getDisplayMetrics().scaledDensity +
                    "<br><hr><b>Codecs</b><br>" +
                    "Video Codec "+ videoDecoderName + "<br>" +
                    "Video Codec "+ videoEncoderName + "<br>" +
                    "Audio Codec "+ audioDecoderName + "<br>" +
                    "Audio Codec "+ audioEncoderName +
                    "<br><hr><b>Storage</b><br>" +
                    "App " + Utils.appPath(this) + "<br>" +
                    "Video " + new Preferences(this).videoPath() + "<br>" +
                    "Graphic " + new Preferences(this).graphicsPath() +
                    "<br><hr><b>Audio</b><br>Default sample rate " + rate + "<br>Default output frames per buffer 960<br>Default buffer duration 20.0ms" +
                    "<br><hr><b>Network</b><br>IP address "+ Utils.getIpAddress(this) +
                    "<br><hr><b>Streaming</b><br>Device ID "+ Utils.id(this) + "<br>rtsp address rtsp://" + Utils.getIpAddress(this) + ":1935<br>juice address juice://" + Utils.id(this) +
                    "<br>";
                // the GL strings are read: the surface goes first, then its context
                offscreenSurface.release();
                eglCore.release();

            } catch (Exception e) { appHeader = "error<p>"; }

            // Assembles the page in a fixed order: header, open source notices, then the device
            // report. It is loaded as inline text/html in UTF-8 rather than from a URL.
            webView.loadData("<html><body>" + appHeader + "<hr>" +
                    "<p>VideoAssist uses the following open source software<p>" +
                    "<p><b>Guava</b><br>Copyright (c) 2007 The Guava Authors<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>GitHub Java Api</b><br>Copyright (c) the Eclipse Foundation<br>Licensed under the Eclipse Public License Version 1.0<br>"+
                    "<p><b>Google Gson</b><br>Copyright (c) 2008 Google, Inc<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>Font-Awesome</b><br>Font Awesome by Dan Demo<br>Licensed under the SIL OFL 1.1<br>"+
                    "<p><b>Grafika</b><br>Copyright (c) 2006-2011 Android Open Source Project<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>Exoplayer</b><br>Copyright (c) 2006-2011 Android Open Source Project<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>Apache Commons Lang</b><br>Copyright (c) 2002-2011 The Apache Software Foundation<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>opensl_stream</b><br>Copyright 2012 Pat Sample<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>libjuice</b><br>Copyright (c) 2020 Lou Placeholder<br>Licensed under Mozilla Public License, v. 2.0.<br>"+
                    "<p><b>rtmp-rtsp-stream-client-java</b><br> Copyright (C) 2021 devuser42<br>Licensed under the Apache License, Version 2.0<br>"+
                    "<p><b>Disklrucache</b><br>Copyright 2012 Jay Testname<br>Licensed under the Apache License, Version 2.0<br>" +
                    "<hr><p>" + deviceInfo +
                   "</body></html>",
                    "text/html", "UTF-8");
        }
    }

    /**
     * The home item restarts the main activity, and the call still falls through to the superclass
     * handler for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            if (item.getItemId() == android.R.id.home) {
                Utils.restartMainActivity(getApplicationContext()); }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the default back handling run first, then starts the main activity again through the
     * application context.
     */
    public void onBackPressed() {
        super.onBackPressed();
        Utils.restartMainActivity(getApplicationContext());
    }
}
