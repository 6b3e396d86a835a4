package com.belmevex.android.snowfree;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
