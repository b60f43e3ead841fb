/*
 * Answers screen-size and platform-level questions from the Android configuration and
 * Build.VERSION.
 */
package com.bradarix.client3.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class CompatibilityUtil {

    /** A large or larger screen layout counts as a tablet. */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size class, so large and extra-large screens both pass.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isHoneycomb() {
        // API level 11 is Honeycomb.
        return Build.VERSION.SDK_INT >= 11;
    }
}
