package com.evdator.videoAssist;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GithubScratchTest {
    @Test
    public void scratch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("layout", "phone").commit();
        System.out.println("ASSETS " + Arrays.toString(app.getAssets().list("")));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = c.get();
        shadowOf(first).clickMenuItem(R.id.action_examples);
        String graphics = new Preferences(app).graphicsPath();
        for (int i = 0; i < 300 && !new File(graphics, "example_logo.png").exists(); i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        for (int i = 0; i < 50; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " showing " + (d == null ? null : d.isShowing()));
        for (int i = 0; i < 200; i++) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle(); }
        System.out.println("FILES " + Arrays.toString(new File(graphics).list()));
        System.out.println("RECREATED " + (c.get() != first) + " finishing " + first.isFinishing() + " destroyed " + first.isDestroyed());
        Object view = first.findViewById(R.id.glview);
        System.out.println("GLVIEW " + view);
    }
}
