package com.solravex.util.display;

import android.content.Context;

public class DensityUtils {
	/**
	 * Scale is horizontal physical dpi over 160; xdpi 320 gives 2.0.
	 */
	private static float getDensityScale(Context context) {
		return context.getResources().getDisplayMetrics().xdpi / 160.0f;
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * getDensityScale(context));
	}
}
