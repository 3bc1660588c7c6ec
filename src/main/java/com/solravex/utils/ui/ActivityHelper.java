/*
 * Locks every screen that calls init from onCreate to portrait, so turning the device never
 * rotates it.
 */
package com.solravex.utils.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Common set-up of a screen, run from its onCreate.
 */
public class ActivityHelper {

    public static void init(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
