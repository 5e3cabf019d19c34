// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (not served by any registry):
// shows no crop UI; at once it writes the source image, uncropped, to a new file in the cache
// folder, as the cropper writes its output, and returns that file's Uri as the crop result.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Intent result = new Intent();
        try {
            if (source == null) {
                throw new FileNotFoundException("No image to crop");
            }
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + source);
            }
            // The caller may delete the source once the crop is done, so the result is a copy.
            File output = File.createTempFile("cropped", ".jpg", getCacheDir());
            try (InputStream from = in; OutputStream to = new FileOutputStream(output)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                }
            }
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(output));
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
