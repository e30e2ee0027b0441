/*
 * Shows a two-button AlertDialog with an HTML-formatted message and reports the choice through
 * Callback: true for the positive button, false for the negative one.
 */
package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

// basic ok / cancel dialog
public class AlertBox {
    // callback
    public interface Callback {
        void response (boolean option);
    }

    /**
     * Titles containing "Save file" get Yes/No buttons, and all others get Ok/Cancel. The dialog
     * is shown straight from the constructor, and title must be non-null because contains is
     * called on it.
     */
    public AlertBox (Context context, String title, String message, final Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(Utils.fromHtml(message));
        builder.setPositiveButton((title.contains("Save file")? "Yes" : "Ok"), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {callback.response(true);} });
        builder.setNegativeButton((title.contains("Save file")? "No" : "Cancel"), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) { callback.response(false); } });
        builder.show();
    }
}
