package com.renbevia.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
