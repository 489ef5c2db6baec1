package com.obsavik.mdrop;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
