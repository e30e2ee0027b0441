/*
 * Stand-in for the device's PDF engine (pdfium behind android.graphics.pdf.PdfRenderer), which the
 * host lacks: a document's pages are the objects of /Type /Page in the file, in file order, each
 * sized by its /MediaBox (US Letter when it has none); a page renders as plain white. Installed
 * through src/test/resources/robolectric.properties.
 */
package com.evdator.videoAssist.host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
public class HostPdfEngine {
    private static final Pattern OBJECT = Pattern.compile("\\bobj\\b(.*?)\\bendobj\\b", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)");

    /** Width and height of each page, in points. */
    private final List<int[]> pages = new ArrayList<>();

    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The descriptor stays open: the renderer closes it.
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            data.write(buffer, 0, n);
        }
        pages.clear();
        Matcher object = OBJECT.matcher(new String(data.toByteArray(), StandardCharsets.ISO_8859_1));
        while (object.find()) {
            if (PAGE.matcher(object.group(1)).find()) {
                Matcher box = MEDIA_BOX.matcher(object.group(1));
                pages.add(box.find()
                        ? new int[]{Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))}
                        : new int[]{612, 792});
            }
        }
        if (pages.isEmpty()) {
            throw new IOException("not a PDF document");
        }
    }

    @Implementation
    protected int getNumPages() { return pages.size(); }

    @Implementation
    protected int getPageWidth(int page) { return pages.get(page)[0]; }

    @Implementation
    protected int getPageHeight(int page) { return pages.get(page)[1]; }

    @Implementation
    protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params,
                              boolean renderFormContent) {
        bitmap.eraseColor(Color.WHITE);
    }

    @Implementation
    protected void retainPage(int page) { }

    @Implementation
    protected void releasePage(int page) { }

    @Implementation
    protected void ensurePdfDestroyed() { }
}
