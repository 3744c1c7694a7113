package com.lanbetec.cloud.sync;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
