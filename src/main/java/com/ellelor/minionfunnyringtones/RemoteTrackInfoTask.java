/*
 * doInBackground reads the tags of the first URL with a MediaMetadataRetriever, and onPostExecute
 * passes the TrackTags, or null when reading failed, to the callback given at construction.
 */
package com.ellelor.minionfunnyringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a sound file from its URL.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String, Void, TrackTags> {
  private final TrackInfoCallback callback;

  public RemoteTrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackTags doInBackground(String... urls) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only urls[0] is read; the empty map sends no extra request headers.
      retriever.setDataSource(urls[0], new HashMap<String, String>());
      return TrackTags.read(retriever);
    } catch (RuntimeException e) {
      return null;
    } finally {
      // Released on both paths; a failing release is ignored.
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    callback.onTrackInfo(tags);
  }
}
