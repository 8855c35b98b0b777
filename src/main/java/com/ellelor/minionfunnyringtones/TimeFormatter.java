package com.ellelor.minionfunnyringtones;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", e.g. 75000 gives "1:15" and 0 gives "0:00". */
public final class TimeFormatter {
  private TimeFormatter() {
  }

  public static String format(int millis) {
    int seconds = millis / 1000;
    return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
  }
}
