/*
 * Runs MainActivity under Robolectric in the layout given by the layout property: phone and client
 * get a portrait phone screen, and any other value a landscape tablet one. It then idles the main
 * looper for two seconds, saves the window as a PNG and prints each visible view's id, text and
 * size, skipping hidden subtrees.
 */
package com.evdator.videoAssist.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.evdator.videoAssist.MainActivity;
import com.evdator.videoAssist.relay.JuiceRelay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Stand-in host: starts the program (MainActivity) under Robolectric with the device stand-ins of
 * this folder and the juice relay (stubs/java) on its default port, writes a picture of the screen to target/start-LAYOUT.png and prints the views on it.
 * Run it with: mvn test -Dtest=Start -Dlayout=phone|tablet|multiview|client
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        String layout = System.getProperty("layout", "phone");
        RuntimeEnvironment.setQualifiers(layout.equals("phone") || layout.equals("client")
                ? "w411dp-h891dp-port" : "w1280dp-h800dp-land");
        JuiceRelay relay = new JuiceRelay(3478);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("layout", layout).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = System.getProperty("picture", "target/start-" + layout + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen (" + layout + " layout, " + root.getWidth() + "x" + root.getHeight()
                + ") written to " + file);
        print(root, "");
        relay.close();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text
                + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
