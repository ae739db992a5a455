package com.calsavan.Application;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
