// Stand-in for com.github.barteksc.pdfviewer.util.FileUtils (not served by any registry):
// only copy(InputStream, File), which copies for real.
package com.github.barteksc.pdfviewer.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {
    private FileUtils() {
    }

    /** Copies the stream into the file (replacing it) and closes the stream. */
    public static void copy(InputStream in, File output) throws IOException {
        try (InputStream source = in; OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
