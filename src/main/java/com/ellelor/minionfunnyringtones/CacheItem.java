package com.ellelor.minionfunnyringtones;

/**
 * Cache state of one track: whether its file is downloaded, where it lives, the saved playback
 * position and the current status.
 */
public class CacheItem {

  public enum Status {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED,
    PAUSED
  }

  public boolean downloaded;
  public Status status = Status.NONE;
  public String filePath = "";
  public int progress;

  public static CacheItem empty() {
    return new CacheItem();
  }
}
