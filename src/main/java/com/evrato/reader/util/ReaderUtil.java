/*
 * Reads an integer array resource and replaces each entry, in place, with ApplicationUtil.dpToPx
 * of that entry before returning the array.
 */
package com.evrato.reader.util;

import android.content.Context;
import android.content.res.Resources;

public class ReaderUtil {
    public static int[] getSizes(Context mContext, int id) {
        Resources res = mContext.getResources();
        int[] sizes = res.getIntArray(id);
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = ApplicationUtil.dpToPx(mContext, sizes[i]);
        }
        return sizes;
    }


}
