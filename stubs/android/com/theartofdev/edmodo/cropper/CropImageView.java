// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (not served by any registry):
// only the nested Guidelines enum that ImageUtils passes to the crop builder. Not a View here.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    private CropImageView() {
    }

    /** When the crop window shows its guide lines. */
    public enum Guidelines {
        OFF,
        ON_TOUCH,
        ON
    }
}
