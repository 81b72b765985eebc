package com.braridex.B16;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
