package com.ellelor.minionfunnyringtones;

/**
 * Receives the tags read by AssetTrackInfoTask or RemoteTrackInfoTask on the UI thread; null when
 * they could not be read.
 */
public interface TrackInfoCallback {
  void onTrackInfo(TrackTags tags);
}
