package com.torvilia.vybecall;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
