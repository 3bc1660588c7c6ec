// Stand-in for Android-Image-Cropper: picks an image, crops its centre to the asked aspect ratio and returns the JPEG's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Result: RESULT_OK with the cropped file's Uri, RESULT_CANCELED when nothing was picked, or 204 with the error. */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText("Choose an image to crop");
        setContentView(status);
        if (savedInstanceState == null) {
            // Opens only a content picker, where the library's chooser also offers the camera, and
            // no crop screen follows it.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) return;
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
        } else {
            try {
                Uri cropped = crop(data.getData());
                setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_URI, cropped));
            } catch (Exception e) {
                setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra(CropImage.EXTRA_ERROR, e));
            }
        }
        finish();
    }

    /** Cuts the largest centred part of the image with the asked aspect ratio and writes it as a JPEG in the cache dir. */
    private Uri crop(Uri source) throws IOException {
        Bitmap image;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            // The image is decoded whole, with no EXIF turn or downsampling, whereas the library
            // rotates by the EXIF orientation and samples large images down.
            image = in == null ? null : BitmapFactory.decodeStream(in);
        }
        if (image == null) throw new IOException("Cannot read an image from " + source);
        int ax = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0), ay = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        int width = image.getWidth(), height = image.getHeight(), cropWidth = width, cropHeight = height;
        if (ax > 0 && ay > 0) {
            if ((long) width * ay > (long) height * ax) cropWidth = (int) Math.max(1, (long) height * ax / ay);
            else cropHeight = (int) Math.max(1, (long) width * ay / ax);
        }
        Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw new IOException("Cannot write " + file);
        }
        return Uri.fromFile(file);
    }
}
