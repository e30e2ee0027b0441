package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.BitmapLruCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lets the user pick one file of the given extensions from a folder, shown with thumbnails when a
 * cache is given. With an NsdHelper the list starts with the discovered peers (by user name) and
 * the URI shortcuts from the settings. The callback gets the full path or the stream URI.
 */
public class OpenDialog {
    /**
     * Name of the row to preselect: a file name with or without extension, or a stream URI.
     */
    public String Default_File_Name = null;

    private final Context context;
    private final NsdHelper nsdHelper;
    private final BitmapLruCache cache;
    private final String[] extensions;
    private final SelectedCallback callback;

    public OpenDialog(Context context, NsdHelper nsdHelper, BitmapLruCache cache, String[] extensions, SelectedCallback callback) {
        this.context = context;
        this.nsdHelper = nsdHelper;
        this.cache = cache;
        this.extensions = extensions;
        this.callback = callback;
    }

    /**
     * Shows the list for dir. Rows before the files are peers and shortcuts, which have no
     * thumbnail.
     */
    public void chooseFile(String dir) {
        final List<String> names = new ArrayList<>();
        final List<String> values = new ArrayList<>();

        if (nsdHelper != null) {
            // a peer's user name opens its rtsp server, as Files resolves it
            for (NsdHelper.Service service : nsdHelper.getServices()) {
                names.add(service.getUser());
                values.add("rtsp://" + service.getHost() + ":1935");
            }
            Preferences preferences = new Preferences(context);
            for (int i = 0; i < 20; i++) {
                JSONObject uri = preferences.getUri(i);
                if (uri != null) {
                    names.add(uri.optString("name"));
                    values.add(uri.optString("uri").trim());
                }
            }
        }
        final int firstFile = names.size();

        File[] files = new File(dir).listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                for (String extension : extensions) {
                    if (file.isFile() && file.getName().toLowerCase().endsWith(extension.toLowerCase())) {
                        names.add(file.getName());
                        values.add(file.getAbsolutePath());
                        break;
                    }
                }
            }
        }

        int checked = -1;
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name.equals(Default_File_Name) || values.get(i).equals(Default_File_Name) ||
                    (i >= firstFile && FilenameUtils.getBaseName(name).equals(Default_File_Name))) {
                checked = i;
                break;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.list_item, R.id.text1, names) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ImageView imageView = view.findViewById(R.id.image1);
                // ImageViewCache only sets the bitmap while the tag still holds this position
                imageView.setTag(position);
                imageView.setImageDrawable(null);
                if (cache != null && position >= firstFile) {
                    String path = values.get(position);
                    new ImageViewCache(context, position, imageView, path, cache, path).execute();
                }
                return view;
            }
        };

        new AlertDialog.Builder(context)
                .setTitle(dir)
                .setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callback.onSelect(values.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface SelectedCallback {
        void onSelect(String selected);
    }
}
