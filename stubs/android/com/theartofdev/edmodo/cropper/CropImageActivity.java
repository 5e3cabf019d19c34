// Stand-in for com.theartofdev.edmodo.cropper.CropImageActivity (not served by any registry):
// shows no crop UI; it returns the source image unchanged as the crop result at once.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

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
            // Make sure the image can be read before handing it back.
            InputStream in = getContentResolver().openInputStream(source);
            if (in == null) {
                throw new FileNotFoundException("Cannot open " + source);
            }
            in.close();
            result.putExtra(CropImage.EXTRA_RESULT_URI, source);
            setResult(RESULT_OK, result);
        } catch (IOException | RuntimeException e) {
            result.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
