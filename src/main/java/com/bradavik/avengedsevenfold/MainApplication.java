package com.bradavik.avengedsevenfold;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // kept for code that has no context of its own, such as NetworkUtils and AudioCacheMap
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
