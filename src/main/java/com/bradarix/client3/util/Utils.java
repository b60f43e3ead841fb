/*
 * Provides a blank-string test and a custom-layout toast placed at one of two offsets.
 */
package com.bradarix.client3.util;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarix.client3.R;

public class Utils {
    /**
     * Returns true for null, empty or whitespace-only text, so " \t" gives true and " a " gives
     * false.
     */
    public static boolean isStringEmpty(String identifier) {
        return identifier == null || identifier.trim().length() == 0;
    }

    public static void showToast(Context context, String message, int duration, boolean specificPosition) {
        // The context must be an Activity; any other Context fails the cast with
        // ClassCastException.
        showTabletToast((Activity)context, message, duration, specificPosition);
    }

    private static void showTabletToast(Activity activity, String message, int duration, boolean specificPosition) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.layout_toast_tablet,
                (ViewGroup)activity.findViewById(R.id.toast_layout_root));

        TextView text = (TextView)layout.findViewById(R.id.toast_text);
        text.setText(message);

        Toast toast = new Toast(activity.getApplicationContext());
        // Both offsets derive from the toast's default y offset. If it is 64, specificPosition
        // centres the toast with offset 96 (64/2 + 64, using integer division); otherwise it is
        // vertically centred with offset 192 (3 × 64).
        int y = toast.getYOffset();


        if(specificPosition){
            toast.setGravity(Gravity.CENTER, 0, (y / 2) + y);
        } else {
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, (y * 3));
        }
        toast.setDuration(duration);
        toast.setView(layout);
        toast.show();
    }
}
