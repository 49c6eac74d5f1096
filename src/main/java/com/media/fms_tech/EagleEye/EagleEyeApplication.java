/*
 * Keeps the application context in a static field, set in onCreate, for code that has no Context
 * of its own.
 */
package com.media.fms_tech.EagleEye;

import android.app.Application;
import android.content.Context;

public class EagleEyeApplication extends Application {
    private static Context APP_CONTEXT;

    @Override
    public void onCreate() {
        APP_CONTEXT = getApplicationContext();
        super.onCreate();
    }

    public static Context getAppContext() {
        return APP_CONTEXT;
    }

}
