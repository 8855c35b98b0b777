package com.ellelor.minionfunnyringtones;

/**
 * Kind of a playlist entry, as named in the R.array.*_track_types arrays: "file", "stream" or
 * "playlist" (an M3U/PLS file that the expander replaces by the tracks it lists).
 */
public enum TrackType {
  FILE, STREAM, PLAYLIST;

  /** Case-insensitive; null or an unknown name gives FILE. */
  public static TrackType fromName(String name) {
    for (TrackType type : values()) {
      if (type.name().equalsIgnoreCase(name)) {
        return type;
      }
    }
    return FILE;
  }

  public boolean isLiveStream() {
    return this == STREAM;
  }
}
