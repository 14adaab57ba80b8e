package com.meldelix.msc.widget.tmobile;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
