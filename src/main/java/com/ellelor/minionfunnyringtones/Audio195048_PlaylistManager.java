/*
 * Runs playlist work on the worker thread of an IntentService, driven by four intent actions: LOAD
 * reads a playlist file and checks its age, EXPAND rebuilds the current playlist with header
 * tracks from string-array resources and may save it afterwards, SAVE writes the current playlist
 * to a file, and CANCEL stops work in progress. The working playlist sits in a static field, so
 * EXPAND and SAVE act on whatever the last successful LOAD, EXPAND or setCurrentPlaylist() left
 * there. Each step's status is kept in a volatile field and in private shared preferences, which
 * the static query methods read, and each outcome is announced by a broadcast carrying a filename,
 * playlist id or status.
 */
package com.ellelor.minionfunnyringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.ellelor.minionfunnyringtones.Playlist.PlaylistExpander;
import com.ellelor.minionfunnyringtones.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio195048_PlaylistManager extends IntentService
{
   /*
      Service for loading, expanding and saving a playlist on a background thread.
    */

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The loader and expander are created on the worker thread but cancelled from the main thread
    * in onStartCommand() and onDestroy(), hence volatile; playlistLoader holds whichever load or
    * save ran last.
    */
   private volatile PlaylistLoader playlistLoader;
   private volatile PlaylistExpander playlistExpander;
   /**
    * Once set it stays true for this service instance, so any LOAD or EXPAND it still handles ends
    * as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Static so the playlist outlives the service instance, which stops once its queue is empty;
    * getCurrentPlaylist() hands this same object to callers.
    */
   private static Playlist currentPlaylist;

   public Audio195048_PlaylistManager()
   {
      super("Audio195048_PlaylistManager");
   }

   /**
    * Reads the stored status rather than the field, so any component with a context can ask, even
    * with no service running.
    */
   static boolean isLoading(ContextWrapper context)
   {
      boolean loading = false;

      PlaylistStatus savedStatus = getStoredStatus(context);

      if ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING))
      {
         loading = true;
      }

      return loading;
   }

   static boolean isSaving(ContextWrapper context)
   {
      boolean saving = false;

      PlaylistStatus savedStatus = getStoredStatus(context);
      // EXPANDING counts as saving too, since an expand request ends with a save when
      // EXTRA_SAVE_AFTER_EXPANDING is set.
      if ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING))
      {
         saving = true;
      }

      return saving;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      boolean expanding = false;

      PlaylistStatus savedStatus = getStoredStatus(context);
      if (savedStatus == PlaylistStatus.EXPANDING)
      {
         expanding = true;
      }

      return expanding;
   }

   static PlaylistStatus getStoredStatus(ContextWrapper context)
   {
      PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
      final SharedPreferences preferences = context.getSharedPreferences("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager", Context.MODE_PRIVATE);

      // With nothing stored yet, UNKNOWN is returned; valueOf() throws IllegalArgumentException if
      // the stored text is not a PlaylistStatus constant name.
      if ((preferences != null) && preferences.contains("STATUS"))
      {
         savedStatus = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return savedStatus;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // During a save playlistLoader is the object writing the file, so it is left to finish; in
      // any other state a running or pending loader is marked cancelled.
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
      {
         // Cancel the loader
         playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
      }
      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
      {
         playlistExpander.cancel();
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         // Intents arrive here one at a time on the worker thread; CANCEL has already been acted
         // on in onStartCommand().
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 or less
            // turns the age check off in loadPlaylist().
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

            if ((playlistFilename != null) && !"".equals(playlistFilename))
            {
               Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
               // Cancellation is checked only after loadPlaylist() returns; a loader cancelled
               // mid-load leaves the status at LOADING, and this branch records CANCELLED_LOADING.
               if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(playlistFilename, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        // Loading Complete! Broadcast success to any listeners
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so a receiver can call
                        // getCurrentPlaylist() at once.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(loadedIntent);
                     }
                  }
                  else
                  {
                     // Loading Complete but failed! Broadcast error
                     Intent broadcastIntent = new Intent();
                     // With no cancel, a null playlist means loadPlaylist() stored STALE,
                     // NOT_FOUND or ERROR_LOADING, and that status travels in EXTRA_STATUS.
                     broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                     sendBroadcast(broadcastIntent);
                  }
               }
            }
            else
            {
               // No file to load from
               setStatus(PlaylistStatus.ERROR_LOADING);
               // A null name is left out of the error broadcast; an empty one is sent as is.
               broadcastError(playlistFilename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist(); otherwise it
            // ends as ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;

            if (playlist != null)
            {
               // Load header res IDs
               final String playlistId = playlist.id;

               // Each id defaults to 0, which names no resource, so getStringArray() below would
               // throw Resources.NotFoundException unless all four array ids are passed.
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
               // A missing filename gives null, and !"".equals(null) is true, so with the flag set
               // a null name still reaches savePlaylist(), which reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               Playlist expandedPlaylist = null;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }
               else if (playlist != null)
               {
                  Resources resources = getResources();
                  if (resources != null)
                  {
                     // The new expander replaces any earlier one, so cancels from other threads
                     // reach the expansion now running; the constructor takes only id and title,
                     // so the remaining fields are copied below.
                     playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                     if (playlistExpander != null)
                     {
                        // Load headers
                        String[] headerFiles = resources.getStringArray(filesResId);
                        String[] headerTitles = resources.getStringArray(titlesResId);
                        String[] headerDescriptions = resources.getStringArray(descResId);
                        String[] headerTypes = resources.getStringArray(typesResId);

                        // Set options from current playlist
                        playlistExpander.description = playlist.description;
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.author = playlist.author;
                        playlistExpander.tags = playlist.tags;

                        // Expand playlist
                        expandedPlaylist = playlistExpander.expand(headerFiles, headerTitles, headerDescriptions, headerTypes).build();
                     }
                  }
               }

               // A cancel arriving during expand() is caught here; playlistId was captured earlier
               // so the error still names the playlist.
               if ((playlistExpander != null) && playlistExpander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (expandedPlaylist != null)
               {
                  // Expansion Complete! Broadcast success to any listeners
                  setStatus(PlaylistStatus.EXPANDED);

                  if (expandedPlaylist != null)
                  {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // As with loading, the shared playlist is replaced before the broadcast so
                     // receivers read the expanded version.
                     currentPlaylist = expandedPlaylist;
                     loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                     sendBroadcast(loadedIntent);
                  }

                  if (saveAfterExpanding)
                  {
                     // The save runs right after on the same thread, moving the status from
                     // EXPANDED to SAVED or ERROR_SAVING.
                     savePlaylist(expandedPlaylist, saveFilename);
                  }
               }
               else if (status != PlaylistStatus.CANCELLED_EXPANDING)
               {
                  // Expansion failed! Broadcast error (a cancel seen before expanding was reported
                  // above)
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               // Nothing to expand
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null current playlist becomes ERROR_SAVING and an error broadcast in
            // savePlaylist().
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // onStartCommand() runs on the main thread as each intent arrives, ahead of the queued work,
      // which lets CANCEL reach a load or expand already running.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         // Cancel the loader/expander
         if (playlistLoader != null)
         {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
         }
         if (playlistExpander != null)
         {
            playlistExpander.cancel();
         }

         // Stopping the service leads to onDestroy(), which repeats the cancel calls; the intent
         // is still passed on and later ignored by onHandleIntent().
         stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }

   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      Playlist playlist = null;

      playlistLoader = new PlaylistLoader();
      if (playlistLoader != null)
      {
         try
         {
            // The start time is taken before loading, so the age is measured from when the request
            // began.
            long startTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled loader that has not failed leaves the status unchanged and returns null.
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
            {
               // Mark the playlist stale if the file is too old
               long age = startTime - playlistLoader.lastModified;
               // With the default maximum, a file modified two hours before the start has age
               // 7,200,000 ms, within 86,400,000, so it is FRESH; one two days old, or with
               // lastModified after the start time (negative age), is STALE and no playlist is
               // returned.
               if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
               {
                  playlist = playlistLoader.getPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (playlistLoader.isFailed())
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e2)
         {
            // FileNotFoundException extends IOException, so its catch must come first to yield
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         setStatus(PlaylistStatus.SAVING);

         // The writer is kept in playlistLoader so onDestroy() sees it and, with status SAVING,
         // leaves it running.
         playlistLoader = new PlaylistLoader(playlist);
         if (playlistLoader != null)
         {
            try
            {
               playlistLoader.save(this, filename);
               // SAVED is stored before the broadcast, so a receiver calling getStoredStatus()
               // sees it.
               setStatus(PlaylistStatus.SAVED);

               // Saving Complete! Broadcast success to any listeners
               Intent savedIntent = new Intent();
               savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               savedIntent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(savedIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * The field feeds broadcastError() and the NOT_LOADED broadcast, so setStatus() must run before
    * them; the preference copy feeds the static query methods.
    */
   private void setStatus(PlaylistStatus newStatus)
   {
      status = newStatus;

      final SharedPreferences preferences = getSharedPreferences("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager", Context.MODE_PRIVATE);

      if (preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if (editor != null)
         {
            editor.putString("STATUS", newStatus.name());
            // commit() writes synchronously, so the new status is persisted before any broadcast
            // that follows.
            editor.commit();
         }
      }
   }

   /**
    * Sends the status field, so callers set the error status first; filename and playlist id are
    * added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      // Broadcast the failure with the current status
      Intent failedIntent = new Intent();
      failedIntent.setAction(BROADCAST_ERROR);
      failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      failedIntent.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
      {
         failedIntent.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null)
      {
         failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(failedIntent);
   }

   // Actions
   private static final String ACTION_LOAD = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.LOAD";
   private static final String ACTION_SAVE = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.SAVE";
   private static final String ACTION_EXPAND = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.CANCEL";

   // Broadcasts
   private static final String BROADCAST_PLAYLIST_LOADED = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String BROADCAST_ERROR = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.ERROR";

   // Intent Extras
   public static final String EXTRA_FILENAME = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_STATUS = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
