package com.solravex.util.display;

import android.content.Context;

public class DensityUtils {
	/**
	 * Scale is the logical display density: 2.0 on an xhdpi screen, whatever its physical dpi.
	 */
	private static float getDensityScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * getDensityScale(context));
	}
}
