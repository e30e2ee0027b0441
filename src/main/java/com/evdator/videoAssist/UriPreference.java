/*
 * Adds one editable "Uri shortcut" entry for a given index to a preference screen, under a
 * category of its own. The entry's name, uri, code and public flag are kept in SharedPreferences
 * under the key "uri"+idx as a JSON array holding a single object. That value is read at
 * construction to set the title and summary. Clicking the entry opens a dialog filled from the
 * stored value; Ok writes the edits back and refreshes the title and summary, and Cancel discards
 * them.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UriPreference {
    private final String dlg_title;
    private final String key;
    /**
     * Defaults used until a stored value is read; name drives the title, and uri and code drive
     * the summary.
     */
    private String name = "<not assigned>";
    private String uri = "?";
    private String code = "?";
    private boolean is_public = false;

    // ctor
    public UriPreference(PreferenceScreen screen, int idx) {

        // For idx 3 the category is titled "Uri shortcut 3", the stored key is "uri3", and code
        // defaults to the same "uri3".
        dlg_title = "Uri shortcut "+idx;
        key = "uri"+idx;

        code = "uri"+idx;
        is_public = false;

        { // create category
            SharedPreferences settings = screen.getSharedPreferences();
            PreferenceCategory category = new PreferenceCategory(screen.getContext());
            category.setTitle(dlg_title);
            screen.addPreference(category);

            try {
                String s = settings.getString(key, null);
                // Only a one-element array is used, and an absent key keeps the defaults. Errors
                // from parsing or a missing field are swallowed so the entry still appears.
                if (s != null) {
                    JSONArray ja = new JSONArray(s);
                    if (ja.length() == 1) {
                        JSONObject jo = ja.getJSONObject(0);
                        name = jo.getString("name");
                        uri = jo.getString("uri");
                        code = jo.getString("code");
                        is_public = jo.getBoolean("public");
                   }
                }
            } catch (Exception ignored) {
            }

            // create config item

            Preference config = new Preference(screen.getContext());
            config.setKey(key);

            updateTitle(config);
            updateSummary(config);
            config.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The dialog is rebuilt on each click and filled from the stored JSON rather
                    // than the fields, so it shows the last saved values.
                    AlertDialog.Builder alert = new AlertDialog.Builder(screen.getContext(), R.style.alertStyle);
                    alert.setTitle(dlg_title);

                    LayoutInflater li = (LayoutInflater) screen.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View promptsView = li.inflate(R.layout.dialog_uri, null);

                    alert.setView(promptsView);

                    final EditText name_edit = promptsView.findViewById(R.id.uri_name);
                    final EditText uri_edit = promptsView.findViewById(R.id.uri_def);
                    final EditText code_edit = promptsView.findViewById(R.id.uri_code);
                    final CheckBox public_edit = promptsView.findViewById(R.id.uri_public);

                    try {
                        String s = settings.getString(key, null);
                        if (s != null) {
                            JSONArray ja = new JSONArray(s);
                            if (ja.length() == 1) {
                                JSONObject jo = ja.getJSONObject(0);
                                name_edit.setText(jo.getString("name"));
                                uri_edit.setText(jo.getString("uri"));
                                code_edit.setText(jo.getString("code"));
                                public_edit.setChecked(jo.getBoolean("public"));
                            }
                        }
                    } catch (Exception ignored) {}

                    alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // The fields, and the title and summary built from them, take the
                                // text as typed; the JSON below stores trimmed copies.
                                name = String.valueOf(name_edit.getText());
                                uri = String.valueOf(uri_edit.getText());
                                code = String.valueOf(code_edit.getText());
                                is_public = public_edit.isChecked();
                                SharedPreferences.Editor editor = settings.edit();

                                updateTitle(config);
                                updateSummary(config);

                                JSONArray jArray = new JSONArray();
                                JSONObject jsonObj;

                                jsonObj = new JSONObject();
                                jsonObj.put("name", name.trim());
                                jsonObj.put("uri", uri.trim());
                                jsonObj.put("code", code.trim());
                                jsonObj.put("public", is_public);
                                jArray.put(jsonObj);
                                // The old value is replaced by a new one-element array, the shape
                                // that both the constructor and the click handler read.
                                editor.putString(key, jArray.toString());

                                // apply() writes in the background; the fields, title and summary
                                // were already updated above.
                                editor.apply();
                            } catch (JSONException e) {
                                // A JSONException from building the object is rethrown as an
                                // unchecked exception.
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alert.show();
                    return true;
                }
            });
            category.addPreference(config);
        }
    }

    private void updateTitle(Preference config) {
        // An empty name shows "<not assigned>" as the title.
        if (name.contentEquals(""))
            config.setTitle("<not assigned>");
        else
            config.setTitle(name);
    }

    private void updateSummary(Preference config) {
        // The summary is removed while uri or code is empty or still "?"; for example, uri "x" and
        // code "ab" give "Uri is x, code is ab".
        if (   uri.contentEquals("?") || uri.contentEquals("")
            || code.contentEquals("?") || code.contentEquals(""))
            config.setSummary(null);
        else
            config.setSummary("Uri is "+uri+", code is "+code);
    }
}
