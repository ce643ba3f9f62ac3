package com.sun.ymb;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
