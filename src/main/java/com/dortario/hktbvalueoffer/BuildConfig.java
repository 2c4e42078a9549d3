package com.dortario.hktbvalueoffer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
