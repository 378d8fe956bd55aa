/*
 * Device identity helpers for DRM: they read and write Base64-encoded byte values in system
 * settings, build a device name from build info, and return a stable device serial. All settings
 * access goes through the application returned by DRMApplication.getApplication, so that
 * application must exist before these static methods run.
 */
package com.soldelia.ebokus.drm;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.peldevo.reader.DRMApplication;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class AndroidID {

    private static final String ANDROID_ID = "android_id";

    /**
     * Returns null for a null or empty key, or when the setting is absent. Stored text is
     * Base64-decoded back into the bytes that putPersistedValue wrote.
     */
    public static byte[] getPersistedValue(String key) {
        byte[] decodeValue = null;
        
        if (key != null && key.length() > 0) {
            Application app = DRMApplication.getApplication();
            
            String value = Settings.System.getString(app.getContentResolver(), key);
            if (value != null) {
                decodeValue = Base64.decode(value, Base64.DEFAULT);
            }
        }
        
        return decodeValue;
    }
    
    /**
     * Returns false without writing for a null or empty key. Otherwise it returns the settings
     * provider's result. Writing system settings requires the corresponding permission on the
     * device.
     */
    public static boolean putPersistedValue(String key, byte[] value) {
        boolean isSuccess = false;
        
        if (key != null && key.length() > 0) {
            String encodeValue = Base64.encodeToString(value, Base64.DEFAULT);
            Application app = DRMApplication.getApplication();
            
            isSuccess = Settings.System.putString(app.getContentResolver(), key, encodeValue);
        }
        
        return isSuccess;
    }
    
    public static String getDeviceName() {
        String myAndroidDeviceName = Build.MANUFACTURER + " " + Build.MODEL;

        if (StringUtils.isEmpty(myAndroidDeviceName)) {
            myAndroidDeviceName = "MyAndroidDevice";
        }

        return myAndroidDeviceName;
    }

    /**
     * Tries sources in order: the platform's secure Android ID, then an ID saved in private
     * preferences, then a newly generated random UUID. The new UUID is saved so that later calls
     * return the same value.
     */
    public static String getDeviceSerial() {
        String myAndroidDeviceId = null;
        Application app = DRMApplication.getApplication();
        
        ContentResolver cr = app.getContentResolver();
        myAndroidDeviceId = Settings.Secure.getString(cr, ANDROID_ID);

        if (StringUtils.isEmpty(myAndroidDeviceId)) {
            SharedPreferences prefs = app.getSharedPreferences("DRMApplication.Shared", Context.MODE_PRIVATE);
            myAndroidDeviceId = prefs.getString(ANDROID_ID, "");
            if (StringUtils.isEmpty(myAndroidDeviceId)) {
                myAndroidDeviceId = UUID.randomUUID().toString();

                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putString(ANDROID_ID, myAndroidDeviceId);
                // commit writes synchronously, so the generated ID is stored before the method
                // returns.
                prefsEditor.commit();
            }
        }

        return myAndroidDeviceId;
    }
}
