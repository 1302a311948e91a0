package com.dormetra.pkx.jzxm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
