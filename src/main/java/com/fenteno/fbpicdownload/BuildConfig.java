package com.fenteno.fbpicdownload;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
