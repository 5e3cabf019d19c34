// Stand-in for com.github.barteksc.pdfviewer.PDFView (not served by any registry): a plain
// TextView, not a renderer. load() checks the file is a PDF, counts its pages and shows
// "PDF document, N page(s)" (or an error text).
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends TextView {
    private static final String TAG = "PDFView";
    // A page object: "/Type /Page" or "/Type/Page", but not "/Type /Pages".
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Pages counted by the last load(); 0 before a load or when it failed. */
    public int getPageCount() {
        return pageCount;
    }

    private void show(File file) {
        pageCount = 0;
        String text;
        try {
            String content = new String(readAll(file), StandardCharsets.ISO_8859_1);
            if (!content.startsWith("%PDF")) {
                text = "Not a PDF document";
            } else {
                Matcher m = PAGE.matcher(content);
                while (m.find()) {
                    pageCount++;
                }
                text = "PDF document, " + pageCount + " page(s)";
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + file, e);
            text = "Cannot open PDF document";
        }
        setText(text);
    }

    private static byte[] readAll(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            if (off < data.length) {
                byte[] shorter = new byte[off];
                System.arraycopy(data, 0, shorter, 0, off);
                return shorter;
            }
            return data;
        }
    }

    /** Chained options for one document; load() shows it. */
    public class Configurator {
        private final File file;
        private int defaultPage;
        private boolean swipeEnabled = true;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int page) {
            this.defaultPage = page;
            return this;
        }

        public Configurator enableSwipe(boolean enable) {
            this.swipeEnabled = enable;
            return this;
        }

        public void load() {
            Log.d(TAG, "load " + file + " page=" + defaultPage + " swipe=" + swipeEnabled);
            show(file);
        }
    }
}
