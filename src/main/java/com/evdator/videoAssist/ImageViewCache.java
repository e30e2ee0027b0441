/*
 * Builds a thumbnail bitmap for one file off the UI thread and hands it to an ImageView.
 * doInBackground chooses a branch from the file name: images are decoded, XML is drawn element by
 * element onto a canvas, MP4 yields its first sync frame, and PDF renders its first page. Each
 * branch checks the shared BitmapLruCache under key first and stores what it builds. onPostExecute
 * sets the bitmap only if the view still carries the same position tag. A square source always
 * gives a 72x72 thumbnail, any other shape 128x72.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;

import uk.co.senab.bitmapcache.BitmapLruCache;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageViewCache extends AsyncTask<Void, Void, Bitmap> {
    private final static String TAG = "ImageViewCache";
    private final static boolean VERBOSE = false;

    /**
     * position is compared later with the view's tag, and key is the cache entry used by every
     * file type.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final Context context;
    private final int position;
    private final String filename;
    private final BitmapLruCache cache;
    private final String key;

    public ImageViewCache(Context context, int position, ImageView imageView, String filename, BitmapLruCache cache, String key) {
        super();
        // Use a WeakReference to ensure the ImageView can be garbage collected
        this.imageViewReference = new WeakReference<>(imageView);
        this.context = context;
        this.position = position;
        this.filename = filename;
        this.cache = cache;
        this.key = key;
    }

    /**
     * Runs on a background thread; the extension checks are case-sensitive, so "photo.JPG" matches
     * nothing and yields null.
     */
    @Override
    protected Bitmap doInBackground(Void... params) {
        Preferences prefs = new Preferences(context);
        String graphicsPath = prefs.graphicsPath();

        // The non-short-circuit | evaluates all three tests but gives the same result as ||.
        if (filename.endsWith(".png") | filename.endsWith(".jpg") | filename.endsWith(".webp")) {
            if (cache.contains(key)) {
                return cache.get(key).getBitmap();
            }

            try {
                // decodeFile returns null for undecodable data, so getWidth then throws; the catch
                // logs it and the method ends with null.
                Bitmap bmp = BitmapFactory.decodeFile(filename);
                if(bmp.getWidth() == bmp.getHeight()) {
                    bmp = bmp.createScaledBitmap(bmp, 72, 72, false);
                } else {
                    bmp = bmp.createScaledBitmap(bmp, 128, 72, false);
                }
                cache.put(key, bmp);
                return bmp;

            } catch (Exception e) {
                Log.e(TAG, "error creating png thumbnail of" + filename);
            }
        } else if (filename.endsWith(".xml")) {
            if (cache.contains(key)) {
                return cache.get(key).getBitmap();
            }

            try {
                Contents content = new Contents();
                // When open fails, nothing is cached and the method falls through to return null.
                if (content.open(filename)) {
                    Bitmap bmp;
                    // Drawn at 720x720 or 1280x720 first, then reduced to the thumbnail size
                    // below.
                    if(content.width() == content.height()) {
                        bmp = Bitmap.createBitmap(720, 720, Bitmap.Config.ARGB_8888);
                    } else {
                        bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
                    }
                    final Canvas canvas = new Canvas(bmp);

                    // draw the elements from back to front
                    for (int i = content.size() - 1; i >= 0; i--) {
                        // Index 0 is drawn last, so the first element ends up on top.
                        content.get(i).draw(canvas, graphicsPath, context);
                    }

                    if(content.width() == content.height()) {
                        bmp = bmp.createScaledBitmap(bmp, 72, 72, false);
                    } else {
                        bmp = bmp.createScaledBitmap(bmp, 128, 72, false);
                    }

                    cache.put(key, bmp);
                    return bmp;
                }
            } catch (Exception e) {
                Log.e(TAG, "error creating xml thumbnail of" + filename);
            }
        } else if (filename.contains(".mp4")) {
            if (cache.contains(key)) {
                return cache.get(key).getBitmap();
            }

            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(filename);

                String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                // The key is absent for files without a video track, e.g. audio-only, which then
                // yield null.
                if (hasVideo != null) {

                    // Takes the sync frame nearest time 0; a null frame throws at getWidth and is
                    // caught below.
                    Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if(bitmap.getWidth() == bitmap.getHeight()) {
                        bitmap = bitmap.createScaledBitmap(bitmap, 72, 72, false);
                    } else {
                        bitmap = bitmap.createScaledBitmap(bitmap, 128, 72, false);
                    }

                    cache.put(key, bitmap);
                    return bitmap;
                }

            } catch (Exception e) {
                Log.e(TAG, "error creating mp4 thumbnail of" + filename);
            } finally {
                // frees the native retriever and the file it holds open
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) { }
            }
        } else if (filename.endsWith(".pdf")) {
            if (cache.contains(key)) {
                return cache.get(key).getBitmap();
            }

            File file = new File(filename);
            // The renderer, then the file, close when the block ends; the page closes first.
            try (ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(fileDescriptor)) {
                if (renderer.getPageCount() >= 1) {
                    PdfRenderer.Page page = renderer.openPage(0);

                    Bitmap bmp;
                    // Renders straight at thumbnail size; with null clip and transform, render
                    // scales the page to fill the whole bitmap.
                    if(page.getWidth() == page.getHeight()) {
                        bmp = Bitmap.createBitmap(72,72, Bitmap.Config.ARGB_8888);
                    } else {
                        bmp = Bitmap.createBitmap(128,72, Bitmap.Config.ARGB_8888);
                    }
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    page.close();
                    cache.put(key, bmp);
                    return bmp;

                }
            } catch (Exception e) {
                Log.e(TAG, "error creating pdf thumbnail of" + filename);
            }
        }

        return null;
    }

    /**
     * Runs on the UI thread; the view's tag must be an Integer, since a missing tag throws
     * NullPointerException when it is unboxed.
     */
    @Override
    protected void onPostExecute(Bitmap result) {
        if (isCancelled()) {
            return;
        }

        if (imageViewReference != null && result != null) {
            final ImageView imageView = imageViewReference.get();

            // only set the image if the view was not recycled for another position
            if (imageView != null && (Integer) imageView.getTag() == position) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(result);
            }
        }
    }
}
