package com.ellelor.minionfunnyringtones;

/**
 * Stats of a live stream's server, read by MetadataLoadTask. onlineStatus != 0 means online.
 */
public class TrackMetadata {
  private static final TrackMetadata EMPTY = new TrackMetadata();

  String songTitle = "";
  public int onlineStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;

  /** The stream's current song, "" when none; never null. */
  public String getSongTitle() {
    return songTitle;
  }

  /** The one shared "no metadata" instance; callers compare it by reference. */
  public static TrackMetadata empty() {
    return EMPTY;
  }
}
