/*
 * Copies a tree of bundled assets into a directory on a background thread while a progress dialog
 * is shown. Constructing the object starts the task at once. onPreExecute shows the dialog,
 * doInBackground walks the assets recursively from src and writes each file under dst, and
 * onPostExecute dismisses the dialog, recreates the activity and then calls the callback. The
 * context supplies the asset manager and dialog and is cast to Activity after copying, so it must
 * be an Activity.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CopyAssets {
    private final String src;
    private final String dst;
    private final Context context;
    private final CopyCompleteCallback callback;
    private ProgressDialog dialog;

    /**
     * Must run on the UI thread, since AsyncTask.execute is called here and onPreExecute creates
     * the dialog.
     */
    CopyAssets(Context context, String src, String dst, CopyCompleteCallback callback) {
        this.context = context;
        this.src = src;
        this.dst = dst;
        this.callback = callback;
        new CopyTask().execute();
    }

    private class CopyTask extends AsyncTask<Void, Void, Void> {
        /**
         * AssetManager.list returns an empty array for a plain file, so an empty listing is copied
         * as a file. The destination is dstDir followed directly by the asset path with no
         * separator added, so dstDir must end with a slash: dst /data/app/ and asset img/a give
         * /data/app/img/a.
         */
        private void copyAssets(String assetDir, String dstDir) {
            AssetManager assetManager = context.getAssets();
            String[] files;
            try {
                Log.i("tag", "copyAssets() " + assetDir);
                files = assetManager.list(assetDir);
                if (files.length == 0)
                    //If it's a file, it won't have any assets "inside" it.
                    copyAssetFile(assetDir, dstDir);
                else {
                    String destination = dstDir + assetDir;

                    Log.i("tag", "path=" + destination);
                    File path = new File(destination);
                    // Directories whose asset path starts with kioskmode, webkit or sounds are
                    // skipped, along with everything below them.
                    if (!path.exists()) {
                        // these asset directories are not copied
                        if (assetDir.startsWith("kioskmode")) {
                            return;
                        }
                        if (assetDir.startsWith("webkit")) {
                            return;
                        }
                        if (assetDir.startsWith("sounds")) {
                            return;
                        }
                        if (!path.mkdirs())
                            Log.i("tag", "could not create dir " + destination);
                    }
                    for (String file : files) {
                        // The root asset path is empty, so its children get no leading slash.
                        String newPath = (assetDir.equals("") ? "" : assetDir + "/");
                        // these asset directories are not copied
                        if (assetDir.startsWith("kioskmode")) {
                            return;
                        }
                        if (assetDir.startsWith("webkit")) {
                            return;
                        }
                        if (assetDir.startsWith("sounds")) {
                            return;
                        }
                        newPath += file;
                        // The recursion passes dstDir unchanged, since each child's asset path
                        // already includes its parent folders.
                        copyAssets(newPath, dstDir);

                    }
                }
            } catch (IOException e) {
                // An I/O error while listing stops only the current directory; the walk continues
                // in its parent.
                Log.e("tag", "I/O Exception");
            }
        }

        private void copyAssetFile(String assetFilePath, String destinationFilePath) {
            InputStream in = null;
            OutputStream out = null;
            String filename = null;
            AssetManager assetManager = context.getAssets();

            try {
                Log.i("tag", "copyFile() " + assetFilePath);
                in = assetManager.open(assetFilePath);
                // A .jpg asset is written without its extension, so img/a.jpg becomes dstDir plus
                // img/a; other files keep their names.
                if (assetFilePath.endsWith(".jpg"))
                    filename = destinationFilePath + assetFilePath.substring(0, assetFilePath.length() - 4);
                else
                    // default to included extension
                    filename = destinationFilePath + assetFilePath;

                // Overwrites any existing file; the parent directory is created by copyAssets
                // before it descends.
                out = new FileOutputStream(filename);
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1)
                    out.write(buffer, 0, read);

                in.close();
                out.flush();
                out.close();

            } catch (Exception e) {
                // Failures are logged and the walk continues with the next asset.
                Log.e("tag", "Exception in copyFile() of " + filename);
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(context);
            dialog.setMessage("Copying files, please wait...");
            dialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            // The activity is recreated only when the dialog was still showing.
            if (dialog.isShowing()) {
                dialog.dismiss();
                ((Activity) context).recreate();
            }

            // Runs on the UI thread after recreate is requested; a null callback is allowed.
            if (callback != null) {
                callback.copyComplete();
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                copyAssets(src, dst);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
