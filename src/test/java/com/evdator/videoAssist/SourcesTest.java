package com.evdator.videoAssist;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    static void writePdf(File file, int pages) throws Exception {
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) kids.append(3 + i).append(" 0 R ");
        String[] objs = new String[2 + pages];
        objs[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objs[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        for (int i = 0; i < pages; i++) objs[2 + i] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] >>";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII)); }
    }

    @Test
    public void probe() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File pdf = new File(dir, "doc.pdf");
        writePdf(pdf, 2);
        try {
            PdfRenderer r = new PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY));
            System.out.println("PROBE pdf pages " + r.getPageCount());
            PdfRenderer.Page p = r.openPage(1);
            System.out.println("PROBE page " + p.getWidth() + "x" + p.getHeight());
        } catch (Throwable t) { System.out.println("PROBE pdf " + t); t.printStackTrace(System.out); }
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File png = new File(dir, "pic.png");
        try (FileOutputStream out = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("PROBE png len " + png.length());
        Bitmap d = BitmapFactory.decodeFile(png.getPath());
        System.out.println("PROBE decoded " + (d == null ? null : d.getWidth() + "x" + d.getHeight() + " " + Integer.toHexString(d.getPixel(1,1))));
        System.out.println("PROBE canvas " + new Canvas().getClass() + " mode " + System.getProperty("robolectric.graphicsMode"));
    }
}
