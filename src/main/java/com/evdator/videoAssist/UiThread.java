/*
 * Static helpers that update dialogs and views from any thread by posting the change through
 * Activity.runOnUiThread, plus snackbar shortcuts. Each Context argument is cast to Activity, so
 * it must be one.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public class UiThread {
    public static void setTitle(AlertDialog alert, Context context, String title) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alert.setTitle(title);
            }
        });
    }

    /**
     * A false value uses GONE, so the view also gives up its layout space.
     */
    public static void setVisibility(View view, Context context, Boolean visible) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (visible)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.GONE);
            }
        });
    }

    public static void setText(TextView textview, Context context, String text) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textview.setText(text);
            }
        });
    }


    /**
     * Unlike the setters above, the snackbar helpers run on the calling thread and do not switch
     * threads.
     */
    public static void snackbar(ViewGroup viewGroup, CharSequence text) {
        Snackbar.make(viewGroup, text, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Returns the shown snackbar so the caller can later dismiss or change it.
     */
    public static Snackbar snackbar(ViewGroup viewGroup, CharSequence text, int duration) {
        Snackbar snackbar = Snackbar.make(viewGroup, text, duration);
        snackbar.show();
        return snackbar;
    }

    /**
     * The Activity overloads attach the snackbar to the activity's content view,
     * android.R.id.content.
     */
    public static void snackbar(Activity activity, CharSequence text) {
        Snackbar.make(
                ((ViewGroup) activity.findViewById(android.R.id.content)), text, Snackbar.LENGTH_SHORT).show();
    }

    public static void snackbar(Activity activity, CharSequence text, int duration) {
        Snackbar.make(
                ((ViewGroup) activity.findViewById(android.R.id.content)), text, duration).show();
    }
}
