package com.cylara.phoneinvaders;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
