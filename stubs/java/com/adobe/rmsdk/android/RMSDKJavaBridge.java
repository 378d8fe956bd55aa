/*
 * Stand-in for the reading engine's Java bridge (the engine is not rebuilt). It keeps the context
 * that the native side asks for.
 */
package com.adobe.rmsdk.android;

import android.content.Context;

import com.peldevo.reader.jni.RMSDK_JNI;

public class RMSDKJavaBridge {

    public static void initialize(Context context) {
        RMSDK_JNI.setCurrentContext(context.getApplicationContext());
    }
}
