package com.evrato.reader.util;

import android.content.Context;

public class ApplicationUtil {

    /**
     * Converts dp to whole pixels on this device's screen, rounded to the nearest pixel.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
