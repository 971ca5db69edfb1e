package com.jaltabex.oscarsenior;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
