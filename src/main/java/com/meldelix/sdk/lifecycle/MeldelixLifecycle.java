/*
 * Keeps the running Application in static fields so code without a Context can reach it, its
 * package name and its private SharedPreferences.
 */
package com.meldelix.sdk.lifecycle;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

public class MeldelixLifecycle {

    private static Application app;
    private static ApplicationInfo appInfo;
    private static boolean isCreated = false;

    /**
     * Must run before any getter; until then getPackageName and getSharedPrefs throw
     * NullPointerException and getApplicationContext returns null.
     */
    public static void onCreate(Application application){
      
        app = application;
        appInfo = app.getApplicationInfo();
        isCreated = true;
    }
    
    public static Context getApplicationContext(){
        return app;
    }
    
    public static String getPackageName() {
        return appInfo.packageName;
    }

    public static SharedPreferences getSharedPrefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
