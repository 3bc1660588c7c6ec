package com.solravex.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageEncoder {

	/**
	 * Decodes the file and re-encodes it as JPEG at quality 90, so the result is not the file's
	 * original bytes. Base64.DEFAULT wraps lines. A file that can't be read or isn't an image
	 * throws.
	 */
	public static String encodeToBase64(File f) throws IOException {
		FileInputStream inputStream = new FileInputStream(f);
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeStream(inputStream);
		} finally {
			inputStream.close();
		}
		if (bm == null) {
			throw new IOException("not an image: " + f);
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		byte[] imageBytes = baos.toByteArray();
		return Base64.encodeToString(imageBytes,
				Base64.DEFAULT);
	}
}
