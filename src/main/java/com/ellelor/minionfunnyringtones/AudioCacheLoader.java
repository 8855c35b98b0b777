package com.ellelor.minionfunnyringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the named file in the app's files dir and broadcasts LOADED with
 * it, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

  static final String BROADCAST_LOADED =
      "com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.LOADED";
  static final String BROADCAST_ERROR =
      "com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.ERROR";

  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    final Intent result = new Intent(BROADCAST_LOADED);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(
        new FileInputStream(new File(getFilesDir(), fileName))))) {
      result.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
    } catch (IOException | IllegalArgumentException e) {
      // IllegalArgumentException: a status name that is no CacheItem.Status
      result.setAction(BROADCAST_ERROR);
    }
    result.addCategory(Intent.CATEGORY_DEFAULT);
    result.setPackage(getPackageName());
    result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    sendBroadcast(result);
  }
}
