/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome through app broadcasts and a status value stored in private shared
 * preferences. A LOAD reads a playlist file, accepts it only if it is young enough, and keeps it
 * in a static current playlist. An EXPAND builds a new playlist from that current one plus four
 * string-array resources, and can then save the result. A SAVE writes the current playlist to a
 * named file. Cancel requests are handled on the main thread in onStartCommand, which flags and
 * cancels the active loader or expander; the worker checks these after each step.
 */
package com.ellelor.minionfunnyringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio195050_PlaylistManager extends IntentService {
  /**
   * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
   * Nothing in this class clears it, so once it is set, every later LOAD this instance handles
   * reports a cancel, and so does every later EXPAND while a current playlist exists.
   */
  private volatile boolean cancelled;
  /**
   * The most recent loader, replaced for each load or save. It is kept in a field so that
   * onStartCommand and onDestroy, on the main thread, can mark it cancelled.
   */
  private volatile Playlist.PlaylistLoader loader;
  /**
   * The most recent expander, created for each EXPAND and kept so that a cancel or onDestroy can
   * stop it mid-expansion. It is also checked after each load.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives a single service instance within the process. LOAD and EXPAND
   * replace it on success, SAVE writes it out, and the package-level accessors expose it to other
   * components.
   */
  private static Playlist currentPlaylist;

  /**
   * Loads a {@link Playlist} from the named file.
   *
   * @param filename name of playlist file to load
   * @param maxAgeMillis max age of playlist, in milliseconds; if the playlist is older that
   *                     this, it'll be ignored and a {@code null} playlist will be returned
   * @return the loaded playlist, or null if it is stale or the load fails
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before loading, so age is measured from the moment the request began.
        // A lastModified later than this gives a negative age, which is treated as stale.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load that throws nothing returns null and leaves the status the caller set; a
        // failed one sets ERROR_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.lastModified;
          // A maxAgeMillis of zero or less turns the age check off. Example with the one-day
          // default of 86,400,000 ms: a playlist last modified 2 hours earlier has age 7,200,000
          // and is accepted as FRESH, while one 25 hours old has age 90,000,000 and is reported
          // STALE with a null return.
          if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
 
  /**
   * Writes the given playlist to the named file through a loader wrapping it; on success it sets
   * SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist or a null or empty
   * filename is refused up front with ERROR_SAVING and an error broadcast whose filename may be
   * null. An IOException ends the same way.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null
        || filename==null
        || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();
        broadcast.setAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Preferences file and key under which the latest status name is stored, so any context can read
   * it, even after this service instance has stopped.
   */
  private static final String PREFS = "com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager";
  private static final String PREFS_PLAYLIST_STATUS = "STATUS";
  /**
   * In-memory copy of the last status this instance set, used when building broadcasts. It is
   * volatile because onDestroy reads it on the main thread while the worker writes it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Updates the field first and then persists the enum name with a synchronous commit. As a
   * result, by the time a broadcast follows this call, getStatus from another component already
   * returns the same value.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFS_PLAYLIST_STATUS, newStatus.name());
        editor.commit();
      }
    }
  }

  public Audio195050_PlaylistManager() {
    super("Audio195050_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader is left alone while status is SAVING, so a save that is underway is not marked
    // cancelled. Any pending or running expander is cancelled regardless of status.
    if (status!=PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel takes effect while the
    // worker is still busy with an earlier request instead of waiting behind it. The cancel intent
    // is still passed to super and queued, and onHandleIntent then ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports true
        // as soon as the worker takes up the request.
        setStatus(PlaylistStatus.LOADING);
        final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
        if (playlistFileName != null
            && !"".equals(playlistFileName)) {
          Playlist tempPlaylist = loadPlaylist(playlistFileName, maxAge);
          // Cancellation is checked only after the load returns, so a cancel that arrives mid-load
          // discards even a successfully read playlist and reports CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFileName, null);
          } else {
            if (tempPlaylist != null) {
              if (tempPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The current playlist is replaced before the broadcast is sent, so a receiver
                // calling getCurrentPlaylist sees the new one.
                currentPlaylist = tempPlaylist;
                broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
                sendBroadcast(broadcast);
              }
            } else {
              Intent broadcast = new Intent();
              broadcast.setAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, which lets receivers tell why no playlist came back.
              broadcast.putExtra(EXTRA_STATUS, status.name());
              broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
              sendBroadcast(broadcast);
            }
          }
        } else {
          // A null or empty filename fails here without any file being read.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFileName, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from the static current playlist, so a LOAD or
        // setCurrentPlaylist must have supplied one first. With none, the request ends at once
        // with ERROR_EXPANDING and an error broadcast that carries neither filename nor id.
        Playlist tempPlaylist = currentPlaylist;
        String playlistId = null;
        if (tempPlaylist != null) {
          playlistId = tempPlaylist.id;
          // Each resource-id extra falls back to 0 when absent.
          final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveAfterExpandingFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the boolean extra and a filename other than the empty string. A
          // missing filename passes this test as null, and savePlaylist then refuses it with
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals(saveAfterExpandingFileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, tempPlaylist.id);
            tempPlaylist=null;
          } else if (tempPlaylist != null) {            
            Resources res = getResources();
            if (res != null) {           
              // The expander takes the id and title in its constructor and copies description,
              // artwork, author and tags from the current playlist. The expanded playlist
              // therefore keeps that metadata and takes its tracks from the four resource arrays.
              expander = new Playlist.PlaylistExpander(tempPlaylist.id, tempPlaylist.title);
              if (expander != null) {
                String[] files = res.getStringArray(fileResId);
                String[] titles = res.getStringArray(titleResId);
                String[] descriptions = res.getStringArray(descResId);
                String[] trackTypes = res.getStringArray(trackTypeResId);
                expander.description = tempPlaylist.description;
                expander.artwork = tempPlaylist.artwork;
                expander.author = tempPlaylist.author;
                expander.tags = tempPlaylist.tags;
                tempPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                tempPlaylist = null;
              }
            } else {
              tempPlaylist = null;
            }
          }
          // The expander's cancel flag is checked before the result, so a cancel during expansion
          // wins even if build returned a playlist.
          if (expander != null
              && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (tempPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (tempPlaylist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // As in LOAD, the current playlist is swapped before broadcasting. The optional save
              // then writes this same expanded playlist.
              currentPlaylist = tempPlaylist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, tempPlaylist.id);
              sendBroadcast(broadcast);
            }
            if (saveAfterExpanding) {
              savePlaylist(tempPlaylist, saveAfterExpandingFileName);
            }
          } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
            // A cancel seen before expanding was reported above.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // SAVE writes whatever playlist is current when the worker reaches this intent. That may
        // be the result of a LOAD or EXPAND queued before it.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand, before the intent is queued.
      }
    }
  }

  /**
   * Sends the shared ERROR broadcast. It always carries the current status name, which is how
   * receivers tell which operation failed and why; filename and playlist id are added only when
   * non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status rather than an instance field, so it works from any activity or
   * service even when this service is not running. It returns UNKNOWN when no status has been
   * stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_PLAYLIST_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_PLAYLIST_STATUS,
                                                      PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts only LOADING and EXPANDING as busy; a save in progress shows as SAVING and is not
   * included.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING
           || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING
           || status == PlaylistStatus.EXPANDING;
  }

  // action
  public static final String ACTION_LOAD = "com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.CANCEL";

  // extras
  public static final String EXTRA_FILENAME = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * Read with DEFAULT_MAX_AGE as the fallback. A value of zero or less accepts a playlist of any
   * age.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";

  // status
  public static final String EXTRA_STATUS = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.STATUS";
  /**
   * Carried by PLAYLIST_EXPANDED and by error broadcasts, set from the playlist's own id.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.PLAYLIST_ID";

  // defaults
  public static final long DEFAULT_MAX_AGE = 1000l * 60l * 60l * 24l; // 1 day
}
