package cn.tt25;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
