package com.ellelor.minionfunnyringtones;

import android.content.Context;

/** Player preferences. The app has no setting for the player type, so it is always STREAM. */
public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
