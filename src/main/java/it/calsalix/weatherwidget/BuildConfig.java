package it.calsalix.weatherwidget;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
