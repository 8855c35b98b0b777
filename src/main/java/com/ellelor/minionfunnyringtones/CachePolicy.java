package com.ellelor.minionfunnyringtones;

import android.content.Context;

import java.io.File;

/**
 * Where the audio cache lives and the cache settings. The app has no settings screen for the
 * cache, so the settings are fixed: cached files are kept and nothing downloads by itself.
 */
final class CachePolicy {

  private CachePolicy() {
  }

  static boolean isCacheAvailable() {
    final File root = cacheRoot();
    return root != null && root.canWrite();
  }

  static boolean isCachingEnabled() {
    return true;
  }

  static boolean isAutoDownloadEnabled() {
    return false;
  }

  /**
   * The app's external cache dir, or its internal cache dir when external storage is not mounted.
   * Callers pass no Context, so the application's static copy is used.
   */
  static File cacheRoot() {
    final Context context = AndromoApplication.getAppContext();
    if (context == null) {
      return null;
    }
    final File external = context.getExternalCacheDir();
    return external != null ? external : context.getCacheDir();
  }
}
