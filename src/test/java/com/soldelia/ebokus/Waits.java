package com.soldelia.ebokus;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/**
 * Lets the main looper run, as Android would, until a condition holds or ten seconds pass.
 */
public final class Waits {

    public static void until(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("Condition not met within 10 s");
    }
}
