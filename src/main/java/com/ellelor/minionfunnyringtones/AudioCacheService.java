/*
 * Keeps an in-memory map of audio items keyed by source URI and runs helper components around it
 * through intents and broadcasts: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read the map, and DeleteFileTask removes files in the background.
 * Commands arrive through onStartCommand or through a LocalBinder. Results come back as broadcasts
 * to three inner receivers registered in onCreate, which update the map and re-broadcast under
 * this service's own BROADCAST_ actions. The saving, loading, loaded and pending file-name fields
 * make sure only the awaited save or load result is applied, and they let switchCacheFile save the
 * old file before it loads the new one.
 */
package com.ellelor.minionfunnyringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheLoader by passing each query and setter to the current cache, so callers keep
 * one reference while the map object underneath is replaced by loads and set to null by onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoader {

  /**
   * The three receiver fields are non-null only between onCreate and onDestroy; the null checks in
   * both methods keep each receiver from being registered or unregistered twice.
   */
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  /**
   * External listener, held only here and never on the map itself, so it survives each replacement
   * of the map; the forwarding listener attached to every map calls it.
   */
  private CacheLoader.StatusListener listener;
  private boolean isSaving;
  /**
   * Name of the one save whose result broadcast will be accepted, or "" when none is awaited;
   * saveCache sets it and AudioCacheSaverReceiver clears it.
   */
  private String savingFileName;
  private boolean isLoading;
  /**
   * Name of the one load whose result broadcast will be accepted, or "" when none is awaited;
   * loadCache sets it and AudioCacheLoaderReceiver clears it.
   */
  private String loadingFileName;
  /**
   * File the current map came from, set only by a LOADED result; switchCacheFile and onDestroy
   * save the map back under this name.
   */
  private String loadedFileName = "";
  /**
   * File to load once the save that is in flight ends; switchCacheFile sets it and every saver
   * outcome consumes it, so a failed save does not block the switch.
   */
  private String pendingFileName = "";
  /**
   * Replaced as a whole by each LOADED broadcast and set to null in onDestroy, after which every
   * delegating method returns its default.
   */
  private CacheLoader cache = new AudioCacheMap();
  private final Handler handler = new Handler();

  public AudioCacheService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind returns a new LocalBinder wrapping this instance, so bound clients call the public
    // methods on the same object and state that the intent commands use.
    return new LocalBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind, not onBind, when clients bind again after
    // all of them had unbound.
    return true;
  }

  @Override
  public void onCreate() {

    // The field initializer already creates a map, so this only replaces a null or the shared
    // EMPTY instance, which must not receive this service's listener.
    if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
      this.cache = new AudioCacheMap();
    }

    // Every status change the map reports is broadcast as BROADCAST_STATUS_CHANGE and then passed
    // to the external listener if one is set; the LOADED handler repeats this for each new map.
    this.cache.setListener(new CacheLoader.StatusListener() {
      @Override
      public void onStatusChanged(final String uri, final CacheItem.Status status) {
        // broadcast the message
        broadcastStatusChange(uri, status);
        // notify listener
        if (listener != null) {
          listener.onStatusChanged(uri, status);
        }
      }
    });

    if (this.downloaderReceiver == null) {
      // Listens for the four result actions of FileDownloader; the filter's category lets intents
      // that carry CATEGORY_DEFAULT match, while intents with no category still match as well.
      IntentFilter filter =
          new IntentFilter("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloaderReceiver = new FileDownloaderReceiver();

      if (this.downloaderReceiver != null) {
        registerAppReceiver(this.downloaderReceiver, filter);
      }
    }

    if (this.saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.saverReceiver = new AudioCacheSaverReceiver();

      if (this.saverReceiver != null) {
        registerAppReceiver(this.saverReceiver, filter);
        // Resetting the saving state here means the first saveCache accepts any non-empty name,
        // because a name can never equal "".
        this.isSaving = false;
        this.savingFileName = "";
      }
    }

    if (this.loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.loaderReceiver = new AudioCacheLoaderReceiver();

      if (this.loaderReceiver != null) {
        registerAppReceiver(this.loaderReceiver, filter);
        // Same reset for loading, so the first loadCache of any non-empty name passes its guard.
        this.isLoading = false;
        this.loadingFileName = "";
      }
    }
  }

  /**
   * From API 33 (TIRAMISU) on, the receivers are registered with RECEIVER_NOT_EXPORTED, so other
   * apps' broadcasts are not delivered to them; older releases have no such flag and use the
   * two-argument form.
   */
  private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  /**
   * Handles the outcome of the load that loadCache started; each of the three outcomes acts only
   * when the name matches loadingFileName, and each clears the loading state so a later load of
   * the same name can start.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      //validate intent and extract data
      final String action = intent.getAction();
      if ("com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {

        final String fileName =
            intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);

        // Example: while loadCache("b.dat") is in flight, a LOADED broadcast for "a.dat" returns
        // here and leaves the map and loadedFileName unchanged.
        if (fileName == null || !fileName.equals(loadingFileName)) {
          return;
        }

        // retrieve the loaded cache map
        final AudioCacheMap loadedCache =
            intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        AudioCacheService.this.loadedFileName = fileName;
        // The service drops the old map here, with its items and its listener, and uses the map
        // carried in the broadcast from now on.
        AudioCacheService.this.cache = loadedCache;

        // clear pending filename if it matches the loaded file
        if (fileName.equals(AudioCacheService.this.pendingFileName)) {
          AudioCacheService.this.pendingFileName = "";
        }

        // The new map object arrives without the forwarding listener, so it is attached again;
        // without this, status changes after a load would reach neither the broadcasts nor the
        // external listener.
        AudioCacheService.this.cache.setListener(new CacheLoader.StatusListener() {
          @Override
          public void onStatusChanged(final String uri, final CacheItem.Status status) {
            // broadcast the message
            broadcastStatusChange(uri, status);
            // notify listener
            if (AudioCacheService.this.listener != null) {
              AudioCacheService.this.listener.onStatusChanged(uri, status);
            }
          }
        });

        // broadcast loaded file name
        final Intent loaded = new Intent();
        loaded.setAction(AudioCacheService.BROADCAST_LOADED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(loaded);

        // Loading state is cleared only after the LOADED broadcast has been sent, so it stays set
        // until the new map is fully in place.
        AudioCacheService.this.isLoading = false;
        AudioCacheService.this.loadingFileName = "";

      } else if ("com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        // retrieve the cancelled file name and validate
        final String fileName =
            intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName == null || !fileName.equals(loadingFileName)) {
          return;
        }
        // broadcast the message
        broadcastCancelled(fileName);
        AudioCacheService.this.isLoading = false;
        AudioCacheService.this.loadingFileName = "";
      } else if ("com.ellelor.minionfunnyringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        // retrieve the file name and validate
        final String fileName =
            intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName == null || !fileName.equals(loadingFileName)) {
          return;
        }
        // broadcast the message
        broadcastError();
        AudioCacheService.this.isLoading = false;
        AudioCacheService.this.loadingFileName = "";
      }
    }
  }

  /**
   * Handles the outcome of saveCache; SAVED, CANCELLED and ERROR each clear the saving state and
   * then start the load waiting in pendingFileName, so a switch started by switchCacheFile goes
   * ahead whether the save worked or not.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      //validate intent and extract data
      final String action = intent.getAction();
      if ("com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {

        final String fileName =
            intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // A result for any name other than the save now awaited is ignored, for example one for a
        // save that a later saveCache call has since replaced.
        if (fileName == null || !fileName.equals(savingFileName)) {
          return;
        }

        // broadcast saved file name
        final Intent saved = new Intent();
        saved.setAction(AudioCacheService.BROADCAST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        sendBroadcast(saved);

        AudioCacheService.this.isSaving = false;
        AudioCacheService.this.savingFileName = "";

        // load pending cache if configured
        if (AudioCacheService.this.pendingFileName != null &&
            AudioCacheService.this.pendingFileName.length() > 0) {
          // Example: with "a.dat" loaded, switchCacheFile("b.dat") sets pending to "b.dat" and
          // saves "a.dat"; this SAVED result for "a.dat" then starts loadCache("b.dat"). The next
          // line clears pending even when loadCache skipped because "b.dat" was already loading.
          loadCache(AudioCacheService.this.pendingFileName);
          AudioCacheService.this.pendingFileName = "";
        }

      } else if ("com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        // retrieve the cancelled file name and validate
        final String fileName =
            intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName == null || !fileName.equals(savingFileName)) {
          return;
        }
        // broadcast the message
        broadcastCancelled(fileName);

        AudioCacheService.this.isSaving = false;
        AudioCacheService.this.savingFileName = "";

        // load pending cache if configured
        if (AudioCacheService.this.pendingFileName != null &&
            AudioCacheService.this.pendingFileName.length() > 0) {
          loadCache(AudioCacheService.this.pendingFileName);
          AudioCacheService.this.pendingFileName = "";
        }

      } else if ("com.ellelor.minionfunnyringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        // retrieve the file name and validate
        final String fileName =
            intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        if (fileName == null || !fileName.equals(savingFileName)) {
          return;
        }
        // broadcast the message
        broadcastError();

        AudioCacheService.this.isSaving = false;
        AudioCacheService.this.savingFileName = "";

        // load pending cache if configured
        if (AudioCacheService.this.pendingFileName != null &&
            AudioCacheService.this.pendingFileName.length() > 0) {
          loadCache(AudioCacheService.this.pendingFileName);
          AudioCacheService.this.pendingFileName = "";
        }

      }
    }
  }

  /**
   * Turns downloader progress into item statuses on the current map; URIs the map does not contain
   * are ignored, which includes downloads started for a map that a load has since replaced.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      //validate intent and extract data
      final String action = intent.getAction();
      if ("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromURI =
            intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (fromURI == null || fromURI.length() <= 0 ||
            !AudioCacheService.this.cache.containsItem(fromURI)) {
          return;
        }
        final String path =
            intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The DOWNLOADING status set here is the only one cancelDownload acts on, so an item still
        // QUEUED cannot be cancelled until this broadcast arrives.
        AudioCacheService.this.cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

        // broadcast downloading
        final Intent downloading = new Intent();
        downloading.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        downloading.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        sendBroadcast(downloading);

      } if ("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromURI =
            intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (fromURI == null || fromURI.length() <= 0 ||
            !AudioCacheService.this.cache.containsItem(fromURI)) {
          return;
        }
        final String path =
            intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The downloaded flag is set before the status, so anything reacting to the DOWNLOADED
        // status already sees the item marked as downloaded.
        AudioCacheService.this.cache.setDownloaded(fromURI, true);
        AudioCacheService.this.cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

        // Autoplay makes a round trip: download() passes it to FileDownloader and it is read back
        // here to forward it, defaulting to false when absent.
        final boolean autoplay =
            intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);

        // broadcast the message
        final Intent downloaded = new Intent();
        downloaded.setAction(AudioCacheService.BROADCAST_DOWNLOADED);
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        downloaded.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);

        sendBroadcast(downloaded);

      } else if ("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
        // retrieve the cancelled file name and validate
        final String fromURI =
            intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (fromURI == null || fromURI.length() <= 0 ||
            !AudioCacheService.this.cache.containsItem(fromURI)) {
          return;
        }
        // A cancelled download only changes the item's status; this receiver sends no broadcast of
        // its own for it.
        AudioCacheService.this.cache.setStatus(fromURI, CacheItem.Status.CANCELLED);

      } else if ("com.ellelor.minionfunnyringtones.FileDownloader.broadcast.ERROR".equals(action)) {
        // retrieve the file name and validate
        final String fromURI =
            intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (fromURI == null || fromURI.length() <= 0 ||
            !AudioCacheService.this.cache.containsItem(fromURI)) {
          return;
        }
        AudioCacheService.this.cache.setStatus(fromURI, CacheItem.Status.ERROR);
        // broadcast the message
        final String errorMessage =
            intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
        // A missing or empty message falls back to the generic error broadcast with an empty file
        // extra; otherwise an error intent carrying the message is sent.
        if (errorMessage == null || errorMessage.length() <= 0) {
          AudioCacheService.this.broadcastError();
        } else {
          final Intent error = new Intent();
          error.setAction(AudioCacheService.BROADCAST_ERROR);
          error.addCategory(Intent.CATEGORY_DEFAULT);
          error.putExtra(AudioCacheService.EXTRA_FILE, errorMessage);
          sendBroadcast(error);
        }
      }
    }
  }

  @Override
  public void onDestroy() {

    // Receivers are unregistered first, so no result broadcast is handled here afterwards,
    // including the result of the final save started below.
    if (this.downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      this.downloaderReceiver = null;
    }

    if (this.saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      this.saverReceiver = null;
      // Clearing savingFileName lets the final saveCache pass its guard even if a save under the
      // same name was still in flight.
      this.isSaving = false;
      this.savingFileName = "";
    }

    if (this.loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      this.loaderReceiver = null;
      this.isLoading = false;
      this.loadingFileName = "";
    }

    // The final save must run before the map is set to null, because saveCache does nothing
    // without a map; with no file loaded yet, loadedFileName is "" and nothing is saved.
    saveCache(this.loadedFileName);

    if (this.cache != null) {
      this.cache.setListener(null);
    }

    // From here on the getters return false, NONE, "" or CacheItem.empty(), the setters do
    // nothing, and download and deleteCachedFile return false.
    this.cache = null;
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {
    String action = intent.getAction();

    if (action.equals(ACTION_START)) {

    } else if (action.equals(ACTION_SAVE_CACHE)) {
      // saves current cache to file
      String fileName =
          intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      if (fileName == null || fileName.length() == 0) {
        // The same default file name is used by save and load when the extra is missing or empty,
        // so the two commands without a name refer to the same file.
        fileName = "com.ellelor.minionfunnyringtones_cache.dat";
      }
      saveCache(fileName);

    } else if (action.equals(ACTION_LOAD_CACHE)) {

      String fileName =
          intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
      if (fileName == null || fileName.length() == 0) {
        fileName = "com.ellelor.minionfunnyringtones_cache.dat";
      }
      loadCache(fileName);

    } else if (action.equals(ACTION_SET_ITEM)) {

    } else if (action.equals(ACTION_DOWNLOAD)) {

      final String fromURI =
          intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      final boolean overwrite =
          intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
      final boolean autoplay =
          intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
      // The boolean result is dropped on this intent path; only callers using the binder see
      // whether the download started.
      download(fromURI, overwrite, autoplay);

    } else if (action.equals(ACTION_DELETE)) {

      final String fromURI =
          intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
      deleteCachedFile(fromURI);
    }

    // START_NOT_STICKY: if the process is killed, the system does not recreate the service unless
    // new start intents are waiting.
    return START_NOT_STICKY;
  }

  /**
   * Each delegating getter checks for a null map first, which is the state after onDestroy, and
   * returns a neutral default without calling it.
   */
  @Override
  public final boolean containsItem(final String uri) {
    return this.cache != null ? this.cache.containsItem(uri) : false;
  }

  @Override
  public final boolean isCached(final String uri) {
    return this.cache != null ? this.cache.isCached(uri) : false;
  }

  @Override
  public final CacheItem.Status getStatus(final String uri) {
    return this.cache != null ? this.cache.getStatus(uri) : CacheItem.Status.NONE;
  }

  @Override
  public final String getPath(final String uri) {
    return this.cache != null ? this.cache.getPath(uri) : "";
  }

  @Override
  public final String getFileName(final String fromURI) {
    return this.cache != null ? this.cache.getFileName(fromURI) : "";
  }

  @Override
  public final String createFileName(final String fromURI) {
    return this.cache != null ? this.cache.createFileName(fromURI) : "";
  }

  @Override
  public final String getCacheDirectory() {
    return this.cache != null ? this.cache.getCacheDirectory() : "";
  }

  @Override
  public final void setListener(final CacheLoader.StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public final CacheItem getItem(final String fromURI) {
    return this.cache != null ? this.cache.getItem(fromURI) : CacheItem.empty();
  }

  @Override
  public final void setProgress(final String uri, final int progress) {
    if (this.cache != null) {
      this.cache.setProgress(uri, progress);
    }
  }

  @Override
  public final void setProgressAndStatus(final String uri, final int progress,
                                         final CacheItem.Status status) {
    if (this.cache != null) {
      this.cache.setProgressAndStatus(uri, progress, status);
    }
  }

  @Override
  public final void setStatus(final String uri, final CacheItem.Status status) {
    if (this.cache != null) {
      this.cache.setStatus(uri, status);
    }
  }

  @Override
  public final void setFilePath(final String uri, final String filePath) {
    if (this.cache != null) {
      this.cache.setFilePath(uri, filePath);
    }
  }

  @Override
  public final void setDownloaded(final String uri, final boolean downloaded) {
    if (this.cache != null) {
      this.cache.setDownloaded(uri, downloaded);
    }
  }

  /**
   * Sends the whole map as a parcelable extra to AudioCacheSaver. A save under the name already
   * being saved is skipped; a different name replaces savingFileName. Example: a save of "a" is in
   * flight and saveCache("b") is called; the later SAVED broadcast for "a" is then ignored by the
   * receiver.
   */
  private void saveCache(final String fileName) {
    // save cache to file if filename is not empty
    // and the file name is not the one currently being saved
    // and cache map is not null
    if (fileName != null && fileName.length() > 0 &&
        this.cache != null &&
        !fileName.equals(this.savingFileName)) {
      Intent saverIntent = new Intent(AudioCacheService.this,
          AudioCacheSaver.class);
      // The cast needs the map to be an AudioCacheMap, which is the only type assigned in the
      // field initializer, in onCreate and in the LOADED handler.
      saverIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE,
          (AudioCacheMap)this.cache);
      saverIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
      this.isSaving = true;
      this.savingFileName = fileName;

      startService(saverIntent);
    }
  }

  /**
   * Mirrors saveCache: a load of the name already loading is skipped, and any other name replaces
   * loadingFileName, so only the result of the latest load is applied.
   */
  final void loadCache(final String fileName) {
    // load cache if file name is not empty and
    // the file name is not the one currently being loaded and
    // cache map is not null
    if (fileName != null &&
        fileName.length() > 0 &&
        this.cache != null &&
        !fileName.equals(this.loadingFileName)) {

      Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
      loaderIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
      this.isLoading = true;
      this.loadingFileName = fileName;

      startService(loaderIntent);

      // clear pending filename if it matches the loaded file
      if (fileName.equals(this.pendingFileName)) {
        this.pendingFileName = "";
      }
    }
  }

  /**
   * Switches to another cache file, saving first whenever a file is already loaded; the load then
   * runs from AudioCacheSaverReceiver once that save ends.
   */
  public final void switchCacheFile(final String fileName) {
    if (fileName.length() <= 0) {
      return;
    }

    // Three cases: nothing loaded yet loads directly; a different name is queued as pending behind
    // a save of the current file; the same name only drops any queued switch.
    if (this.loadedFileName == null || this.loadedFileName.length() == 0) {
      // no previous cache loaded or loaded cache name is null
      loadCache(fileName);
    } else if (!fileName.equals(AudioCacheService.this.loadedFileName)) {
      // load different file name
      this.pendingFileName = fileName;
      // save previous cache file
      saveCache(this.loadedFileName);
    } else {
      // same file already loaded
      this.pendingFileName = "";
    }
  }

  /**
   * Returns true when the item is already in place or a download was started, and false for a null
   * map, an empty URI or unavailable cache storage.
   */
  public final boolean download(final String fromURI,
                       final boolean overwrite,
                       final boolean autoplay) {
    // download is valid if both fromURI and cache map are not null
    if (this.cache == null || fromURI == null || fromURI.length() <= 0) {
      return false;
    }

    // Overwrite and uncached items take this empty branch and fall through to a new download; a
    // cached item whose file is gone from disk also falls through, for example after the file was
    // removed outside this service.
    if (overwrite || !this.cache.isCached(fromURI)) {
      // overwrite requested or fromURI not cached

    }  else {
      final String filePath =
          this.cache.getPath(fromURI);
      if (new File(filePath).exists()) {
        // The file is already present: the item becomes READY and BROADCAST_IN_CACHE echoes
        // autoplay so a listener can play it, with no download.
        this.cache.setStatus(fromURI, CacheItem.Status.READY);
        // notify that the file is already in cache
        final Intent inCache = new Intent();
        inCache.setAction(AudioCacheService.BROADCAST_IN_CACHE);
        inCache.addCategory(Intent.CATEGORY_DEFAULT);
        inCache.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
        inCache.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
        inCache.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(inCache);

        return true;
      }
    }

    // file not in cache

    if (CachePolicy.isCacheAvailable()) {

      // mark as queued
      this.cache.setStatus(fromURI, CacheItem.Status.QUEUED);

      // create cache directory if does not exists
      File cacheDir = new File(this.cache.getCacheDirectory());
      // mkdirs returns false both on failure and when the directory already exists; its result is
      // not checked.
      cacheDir.mkdirs();

      // create filepath for downloaded file
      final String filePathNew = this.cache.createFileName(fromURI);
      // The new path is stored first and then read back for TO_PATH, so the downloader writes to
      // exactly the path the map holds.
      this.cache.setFilePath(fromURI, filePathNew);

      // start download

      Intent downloader = new Intent(this, FileDownloader.class);
      downloader.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
      downloader.putExtra(AudioCacheService.EXTRA_TO_PATH, this.cache.getPath(fromURI));
      // The accept header and the list of rejected MIME types containing text/html are passed as
      // extras for FileDownloader to use; overwrite is always false here because this method has
      // already made that choice.
      downloader.putExtra("com.ellelor.minionfunnyringtones.extra.ACCEPT_HEADER", "audio/*");
      downloader.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
      downloader.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

      ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
      unacceptableMimeTypes.add("text/html");
      downloader.putStringArrayListExtra(
          "com.ellelor.minionfunnyringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

      startService(downloader);
      return true;
    }
    // Reached when cache storage is unavailable; the item's status is left as it was and nothing
    // is broadcast.
    return false;
  }

  /**
   * A cancel request is sent only for items in DOWNLOADING; QUEUED and every other status return
   * with no effect. The CANCELLED status arrives later through FileDownloaderReceiver.
   */
  public final void cancelDownload(final String fromURI) {
    // cancel is valid only if the cache map is not null and fromURI is not null or empty
    // and the uri is being downloaded
    if (this.cache == null || fromURI == null || fromURI.length() <= 0) {
      return;
    }

    CacheItem.Status status = this.cache.getStatus(fromURI);
    if (status == CacheItem.Status.QUEUED) {
      return;
    }
    if (status == CacheItem.Status.DOWNLOADING) {
      // stop the downloader
      Intent downloader = new Intent("com.ellelor.minionfunnyringtones.FileDownloader.action.CANCEL", null,
          getApplicationContext(), FileDownloader.class);
      downloader.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
      startService(downloader);
    }
  }

  /**
   * Returns false for a null map, an empty URI, unavailable storage or an uncached item; true
   * means the item was handled or a background delete was started, not that a file was removed.
   */
  public final boolean deleteCachedFile(final String fromURI) {
    // file delete can proceed if cache map is not null and fromURI is not null or empty
    // and the cache is available and fromURI actually is in cache
    if (this.cache == null || fromURI == null ||
        fromURI.length() <= 0 || !CachePolicy.isCacheAvailable() ||
        !this.cache.isCached(fromURI)) {
      return false;
    }

    final String filePath = this.cache.getPath(fromURI);
    // With no stored path there is nothing to delete; true is returned and the item's flags and
    // status stay unchanged.
    if (filePath == null || filePath.length() <= 0) {
      // does not know where to find the file
      return true;
    }
    // Missing file: the item is marked not downloaded and READY at once, without a DELETED
    // broadcast.
    if (!(new File(filePath).exists())) {
      // file does not exist, therefore its already deleted
      this.cache.setDownloaded(fromURI, false);
      this.cache.setStatus(fromURI, CacheItem.Status.READY);
      return true;
    }

    // delete the file, in background
    DeleteFileTask deleteFile = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
      @Override
      public void onResult(boolean success) {
        if (success) {
          // The service's own setters, since onDestroy may have dropped the cache by now.
          AudioCacheService.this.setDownloaded(fromURI, false);
          AudioCacheService.this.setStatus(fromURI, CacheItem.Status.READY);
          // broadcast the message
          broadcastDeleted(fromURI, filePath);
        } else {
          // On failure the item keeps its status; the message is formatted from a string resource
          // with the path and sent with the URI.
          final String errorMessage = getString(R.string.unable_to_delete_file, filePath);
          broadcastError(fromURI, errorMessage);
        }
      }
    });
    // The result arrives later in onResult; this method returns true before the delete has
    // finished.
    deleteFile.execute(filePath);

    return true;
  }

  /**
   * Announces a finished delete; TO_PATH carries the path of the removed file.
   */
  final void broadcastDeleted(final String fromURI, final String path) {
    final Intent deleted = new Intent();
    deleted.setAction(AudioCacheService.BROADCAST_DELETED);
    deleted.addCategory(Intent.CATEGORY_DEFAULT);
    deleted.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
    deleted.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
    sendBroadcast(deleted);
  }

  /**
   * Error broadcast that carries the item URI in EXTRA_FILE and a message in EXTRA_ERROR_MESSAGE.
   */
  final void broadcastError(final String uri, final String errorMessage) {
    final Intent error = new Intent();
    error.setAction(AudioCacheService.BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
    error.putExtra(AudioCacheService.EXTRA_FILE, uri);
    sendBroadcast(error);
  }

  /**
   * Generic error with an empty EXTRA_FILE and no message; used for loader and saver errors and
   * for download errors that come without a message.
   */
  final void broadcastError() {
    final Intent error = new Intent();
    error.setAction(AudioCacheService.BROADCAST_ERROR);
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra(AudioCacheService.EXTRA_FILE, "");
    sendBroadcast(error);
  }

  /**
   * The status travels as its enum name, so receivers can turn it back into a value with
   * CacheItem.Status.valueOf.
   */
  final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
    final Intent change = new Intent();
    change.setAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
    change.addCategory(Intent.CATEGORY_DEFAULT);
    change.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
    change.putExtra(AudioCacheService.EXTRA_FILE, uri);
    sendBroadcast(change);
  }

  /**
   * Carries the cache file name under EXTRA_FILENAME; it is used only for cancelled loads and
   * saves, not for cancelled downloads.
   */
  final void broadcastCancelled(final String uri) {
    final Intent cancelled = new Intent();
    cancelled.setAction(AudioCacheService.BROADCAST_CANCELLED);
    cancelled.addCategory(Intent.CATEGORY_DEFAULT);
    cancelled.putExtra(AudioCacheService.EXTRA_FILENAME, uri);
    sendBroadcast(cancelled);
  }

  // saves current cache to file
  public static final String ACTION_SAVE_CACHE =
      "com.ellelor.minionfunnyringtones.AudioCache.action.SAVE_CACHE";

  // loads cache from file
  public static final String ACTION_LOAD_CACHE =
      "com.ellelor.minionfunnyringtones.AudioCache.action.LOAD_CACHE";

  // starts the service
  public static final String ACTION_START =
      "com.ellelor.minionfunnyringtones.AudioCache.action.START";

  // accepted but currently ignored
  public static final String ACTION_SET_ITEM =
      "com.ellelor.minionfunnyringtones.AudioCache.action.SET_ITEM";

  // Adds an item into the cache, if possible, and download it
  public static final String ACTION_DOWNLOAD =
      "com.ellelor.minionfunnyringtones.AudioCache.action.DOWNLOAD";

  // Deletes the cached file of an item
  public static final String ACTION_DELETE =
      "com.ellelor.minionfunnyringtones.AudioCache.action.DELETE";

  // broadcast when a file is downloaded
  public static final String BROADCAST_DOWNLOADED =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.DOWNLOADED";

  // broadcast when a file is already in cache
  public static final String BROADCAST_IN_CACHE =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.ALREADY_IN_CACHE";

  // broadcast when an error occurred
  public static final String BROADCAST_ERROR =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.ERROR";

  // broadcast when loading or saving the cache is cancelled
  public static final String BROADCAST_CANCELLED =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.CANCELLED";

  // broadcast when downloading
  public static final String BROADCAST_DOWNLOADING =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.DOWNLOADING";

  // broadcast when the cache is saved
  public static final String BROADCAST_SAVED =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.SAVED";

  // broadcast when the cache is loaded
  public static final String BROADCAST_LOADED =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.LOADED";

  // broadcast when file status changes
  public static final String BROADCAST_STATUS_CHANGE =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.STATUS_CHANGE";

  // broadcast when item is deleted
  public static final String BROADCAST_DELETED =
      "com.ellelor.minionfunnyringtones.AudioCache.broadcast.DELETED";

  // downloading download url
  public static final String EXTRA_FROM_URI =
      "com.ellelor.minionfunnyringtones.extra.FROM_URI";

  // downloading filepath and filename
  public static final String EXTRA_TO_PATH =
      "com.ellelor.minionfunnyringtones.extra.TO_PATH";

  // downloading overwrite
  public static final String EXTRA_OVERWRITE =
      "com.ellelor.minionfunnyringtones.extra.OVERWRITE";

  // downloading autoplay
  public static final String EXTRA_AUTOPLAY =
      "com.ellelor.minionfunnyringtones.extra.AUTOPLAY";

  // error message
  public static final String EXTRA_ERROR_MESSAGE =
      "com.ellelor.minionfunnyringtones.extra.ERROR_MESSAGE";

  /**
   * Holds the item URI in status-change broadcasts and in errors sent by the two-argument
   * broadcastError, and holds "" in the generic error.
   */
  public static final String EXTRA_FILE =
      "com.ellelor.minionfunnyringtones.extra.FILE";

  // broadcast status change
  public static final String EXTRA_STATUS =
      "com.ellelor.minionfunnyringtones.extra.STATUS";

  /**
   * Cache file name used in save and load commands, in the saver and loader results, and in the
   * LOADED, SAVED and CANCELLED broadcasts sent from here.
   */
  public static final String EXTRA_FILENAME =
      "com.ellelor.minionfunnyringtones.extra.FILENAME";

  /**
   * Parcelable AudioCacheMap sent to AudioCacheSaver and read back from the loader's LOADED
   * broadcast.
   */
  public static final String EXTRA_AUDIO_CACHE =
      "com.ellelor.minionfunnyringtones.extra.AUDIO_CACHE";

}
