// Stand-in for Android-Image-Cropper: the names of the crop screen's guidelines options.
package com.theartofdev.edmodo.cropper;

/**
 * Not a View, unlike the library's class.
 */
public final class CropImageView {
    private CropImageView() {
    }

    /** When the crop screen draws its guidelines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
