package com.chinaums.dhjt;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
