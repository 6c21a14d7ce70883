package com.rallalor.clonevideoOrg;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
