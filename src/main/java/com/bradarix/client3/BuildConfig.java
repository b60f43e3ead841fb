package com.bradarix.client3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
