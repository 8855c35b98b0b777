package com.ellelor.minionfunnyringtones;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a sound file; "" when a tag is absent.
 */
public class TrackTags {
  public String artist;
  public String album;
  public String year;

  /** Reads the tags from a retriever whose data source is set. */
  static TrackTags read(MediaMetadataRetriever retriever) {
    TrackTags tags = new TrackTags();
    tags.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
    tags.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
    tags.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    return tags;
  }

  private static String tag(MediaMetadataRetriever retriever, int key) {
    String value = retriever.extractMetadata(key);
    return value != null ? value : "";
  }
}
