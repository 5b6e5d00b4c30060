package com.baidu.lbs.happypingpang;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
