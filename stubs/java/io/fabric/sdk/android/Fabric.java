/*
 * Stand-in for the crash reporting SDK's entry point (no registry serves it). It starts nothing
 * and reports nothing anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
