package com.peldevo.reader;

import android.app.Application;

/**
 * The Application base of the reading engine's apps: it keeps the running instance, so code
 * without a Context can reach the application.
 */
public class DRMApplication extends Application {

    private static DRMApplication sApplication;

    @Override
    public void onCreate() {
        sApplication = this;
        super.onCreate();
    }

    public static Application getApplication() {
        return sApplication;
    }
}
