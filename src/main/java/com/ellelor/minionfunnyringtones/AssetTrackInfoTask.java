/*
 * doInBackground opens a MediaMetadataRetriever on the part of the descriptor that holds the asset
 * and reads it into TrackTags; onPostExecute hands the tags, or null, to the callback.
 */
package com.ellelor.minionfunnyringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its file descriptor, then closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, Void, TrackTags> {
  private final TrackInfoCallback callback;

  public AssetTrackInfoTask(TrackInfoCallback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackTags doInBackground(AssetFileDescriptor... fds) {
    AssetFileDescriptor fd = fds[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // An asset's descriptor can cover a larger file, so the offset and length pick out the
      // asset's bytes.
      retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
      return TrackTags.read(retriever);
    } catch (RuntimeException e) {
      // Unreadable data reaches the callback as null tags.
      return null;
    } finally {
      // Each close is in its own try, so a failure in release still lets the descriptor close.
      try {
        retriever.release();
      } catch (IOException ignored) {
      }
      try {
        fd.close();
      } catch (IOException ignored) {
      }
    }
  }

  @Override
  protected void onPostExecute(TrackTags tags) {
    callback.onTrackInfo(tags);
  }
}
