package com.dorlabex.kindan.en.droid.misc;

import android.app.Application;
import android.content.Context;

/**
 * The application, which gives the rest of the app its context.
 */
public class MyApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
