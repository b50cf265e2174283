package com.normezo.mdmedical;

import android.app.Application;
import android.content.Context;

/**
 * The application: holds the context that the app's singletons read.
 */
public class ECGHealthApp extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
