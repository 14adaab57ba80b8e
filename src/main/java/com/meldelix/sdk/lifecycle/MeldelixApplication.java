/*
 * Application subclass that registers itself with MeldelixLifecycle once the framework has run
 * onCreate.
 */
package com.meldelix.sdk.lifecycle;

import android.app.Application;

public class MeldelixApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MeldelixLifecycle.onCreate(this);
    }
}
