package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A simple dialog asking the user for an alphanumeric name. The entered
 * text, or null when nothing was entered or the dialog was cancelled, is
 * passed to the callback.
 */
public class InputDialog {
    public InputDialog(final Context context, String title, final Callback callback) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // 27 dp converted to pixels.
        final int padding = (int) (27 * scale);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(title);

        final EditText input = new EditText(context);
        input.getBackground().setColorFilter(0x3F3F3F3F, PorterDuff.Mode.SRC_IN);
        input.setSingleLine();
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable editable) {
                // drop the first character that is not alphanumeric
                String str = editable.toString();
                int len = editable.length();
                // The delete triggers this watcher again, so such characters are removed one by
                // one until the text is alphanumeric or empty. Example: pasting "a-b-c" leaves
                // "ab-c", then "abc".
                if (!str.matches("[a-zA-Z0-9]+")) {
                    if (len > 0) {
                        int bad = str.split("[^a-zA-Z0-9]", 2)[0].length();
                        editable.delete(bad, bad + 1);
                    }
                }
            }
        });

        final LinearLayout layout = new LinearLayout(context);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setView(layout);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty field is reported as null, the same as Cancel.
                if (input.getText().length() > 0) {
                    callback.response(input.getText().toString());
                } else {
                    callback.response(null);
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.response(null);
            }
        });

        // Focus is requested before show, so the field is focused when the dialog opens.
        input.requestFocus();
        builder.show();
    }

    public interface Callback {
        public void response(String name);
    }
}
