/*
 * Loads a drawable resource as a bitmap, rotates it by the given degrees, and wraps the rotated
 * copy in a new BitmapDrawable.
 */
package com.solravex.util.image;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class BitmapRotator {
	public static Drawable rotateDrawable(Activity parent, int id, int degrees) {
		final Bitmap arrowBitmap;
		// The theme-aware getDrawable overload is used from Lollipop on, the one-argument form
		// before that; either way the resource must be a BitmapDrawable or the cast throws
		// ClassCastException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			arrowBitmap = ((BitmapDrawable) parent.getResources().getDrawable(
					id, parent.getTheme())).getBitmap();
		else {
			arrowBitmap = ((BitmapDrawable) parent.getResources().getDrawable(
					id)).getBitmap();
		}
		// Getting width & height of the given image.
		int w = arrowBitmap.getWidth();
		int h = arrowBitmap.getHeight();

		Matrix mtx = new Matrix();
		// With a rotation matrix, createBitmap sizes the output to the rotated bounds, so angles
		// other than multiples of 90 enlarge it; filtering is on.
		mtx.postRotate(degrees);
		// Rotating Bitmap
		Bitmap rotatedBMP = Bitmap.createBitmap(arrowBitmap, 0, 0, w, h, mtx,
				true);

		return new BitmapDrawable(parent.getResources(),
				rotatedBMP);
	}
}
