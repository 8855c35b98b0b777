package com.ellelor.minionfunnyringtones;

/**
 * Read and write access to the audio cache: one CacheItem per track uri. Implemented by
 * AudioCacheMap (the data) and AudioCacheService (which delegates to its map).
 */
public interface CacheLoader {

  interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
  }

  boolean containsItem(String uri);

  boolean isCached(String uri);

  CacheItem.Status getStatus(String uri);

  String getPath(String uri);

  String getFileName(String fromURI);

  String createFileName(String fromURI);

  String getCacheDirectory();

  void setListener(StatusListener listener);

  CacheItem getItem(String fromURI);

  void setProgress(String uri, int progress);

  void setProgressAndStatus(String uri, int progress, CacheItem.Status status);

  void setStatus(String uri, CacheItem.Status status);

  void setFilePath(String uri, String filePath);

  void setDownloaded(String uri, boolean downloaded);
}
