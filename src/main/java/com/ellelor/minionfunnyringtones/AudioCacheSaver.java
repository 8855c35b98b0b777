/*
 * Takes the map from the request's Parcelable extra, writes it with AudioCacheMap.write, and
 * answers with a broadcast that carries the same file name, so the sender can tell which save
 * finished.
 */
package com.ellelor.minionfunnyringtones;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of each request to the named file in the app's files dir and
 * broadcasts SAVED, or ERROR when the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {

  static final String BROADCAST_SAVED =
      "com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.SAVED";
  static final String BROADCAST_ERROR =
      "com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.ERROR";

  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    final String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
    final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
    // The action stays SAVED unless the write or the closing of the stream throws.
    String action = BROADCAST_SAVED;
    // FileOutputStream replaces an existing file; closing the stream at the end of the try also
    // flushes the buffer, and a failure there is caught as well.
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
        new FileOutputStream(new File(getFilesDir(), fileName))))) {
      cache.write(out);
    } catch (IOException e) {
      action = BROADCAST_ERROR;
    }
    final Intent result = new Intent(action);
    result.addCategory(Intent.CATEGORY_DEFAULT);
    // Only receivers in this app get the result.
    result.setPackage(getPackageName());
    result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    sendBroadcast(result);
  }
}
