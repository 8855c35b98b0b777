package com.ellelor.minionfunnyringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the transport buttons and as the adapter's row-click and
 * row-context-menu listener, so a single instance owns the list view, the service references and
 * the permission state those callbacks share.
 */
public class Audio195048 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {

    /**
     * File name the playlist manager uses for the SAVE, LOAD and EXPAND requests, so all three
     * read and write the same stored playlist.
     */
    private static final String AUDIO_FILENAME = "Audio195048_playlist.json";
    /**
     * Preference key for the first fully visible row; saveListPosition writes it and
     * updateListView scrolls back to it.
     */
    private static final String LIST_INDEX = "listIndex";
    /**
     * Cache file the cache service loads as soon as its connection comes up.
     */
    private static final String CACHE_FILENAME = "Audio195048_cache.dat";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * permission chain.
     */
    private static final int REQUEST_CODE_SYSTEM_SETTINGS = 50;

    private static boolean autoPlayEnabled = true;

    /**
     * Managed dialog ids: GET_TRACK_INFO_DIALOG_ID is the progress dialog shown while track
     * details are fetched, TRACK_INFO_DIALOG_ID is the dialog that shows the result.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GET_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Background pass that reconciles cache entries of the shown playlist with the files on disk
     * and with what the audio service is doing; doInBackground returns a Boolean telling
     * onPostExecute whether any row must be redrawn.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a null
         * check.
         */
        Audio195048 mActivity = null;

        @Override
        protected Object doInBackground(Object... args) {
            // Becomes true on any cache write, so the list is only redrawn when something visible
            // may have changed.
            boolean anyItemsChanged = false;
            if (null != mActivity.mPlaylist && null != mActivity.mCacheService) {
                boolean keepCache = CachePolicy.isCachingEnabled();
                boolean doAutoDownload = CachePolicy.isAutoDownloadEnabled();
                if (null != mActivity.mAudioService) {
                    // Playback state is copied onto rows only when the service holds this same
                    // playlist; otherwise no row is treated as the current one.
                    boolean playingListIsCurrentList = mActivity.mPlaylist.isSameAs(mActivity.mAudioService.getPlaylist());
                    // When the service plays a different list, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem nowPlaying = playingListIsCurrentList ? mActivity.mAudioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = mActivity.mPlaylist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends the scan
                    // early instead of writing to a cache after the activity stopped.
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = mActivity.mPlaylist.getItem(i);
                        if (null != audioItem) {
                            String itemUri = audioItem.uri;
                            boolean currentItem = audioItem.isSameItem(nowPlaying);
                            if (mActivity.mCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = mActivity.mCacheService.getItem(itemUri);
                                // Clear the downloaded flag unless the cached file can still be used
                                if (cacheItem.downloaded && !(keepCache && mActivity.hasCachedFile(itemUri))) {
                                    mActivity.mCacheService.setDownloaded(itemUri, false);
                                    anyItemsChanged = true;
                                }
                                // Now check whether auto-downloading is enabled
                                CacheItem.Status cacheStatus = cacheItem.status;
                                // Auto-download touches only QUEUED entries whose item is
                                // downloadable and not a live stream; the third argument false
                                // matches menu group 12, whose fallback intent sends AUTOPLAY
                                // false.
                                if (doAutoDownload && cacheStatus == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        boolean liveStream = audioItem.trackType.isLiveStream();
                                        if (!liveStream) {
                                            mActivity.mCacheService.download(audioItem.uri, false, false);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING) {
                                    if (!playingListIsCurrentList || !currentItem) {
                                        mActivity.mCacheService.setStatus(itemUri, CacheItem.Status.STOPPED);
                                        anyItemsChanged = true;
                                    }
                                }
                            }
                            // The current row's status is then rewritten from the live service
                            // state; this runs whether or not the cache already held the item, and
                            // a stopped service leaves the status untouched.
                            if (playingListIsCurrentList && currentItem) {
                                if (mActivity.mAudioService.isPlaying()) {
                                    if (mActivity.mAudioService.isStreaming()) {
                                        mActivity.mCacheService.setStatus(itemUri, CacheItem.Status.STREAMING);
                                        anyItemsChanged = true;
                                    } else {
                                        mActivity.mCacheService.setStatus(itemUri, CacheItem.Status.PLAYING);
                                        anyItemsChanged = true;
                                    }
                                } else if (mActivity.mAudioService.isPaused()) {
                                    mActivity.mCacheService.setStatus(itemUri, CacheItem.Status.PAUSED);
                                    anyItemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int itemCount = mActivity.mPlaylist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); i++) {
                        AudioItem audioItem = mActivity.mPlaylist.getItem(i);
                        if (null != audioItem) {
                            String itemUri = audioItem.uri;
                            if (mActivity.mCacheService.containsItem(itemUri)) {
                                CacheItem cacheItem = mActivity.mCacheService.getItem(itemUri);
                                if (cacheItem.downloaded && !(keepCache && mActivity.hasCachedFile(itemUri))) {
                                    mActivity.mCacheService.setDownloaded(itemUri, false);
                                    anyItemsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed to Boolean here, which is what onPostExecute casts the result
            // back to.
            return anyItemsChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean postUpdate = (Boolean) result;
            // A cancelled task skips the redraw even if it changed entries, since the activity may
            // be stopping.
            if (!this.isCancelled() && postUpdate) {
                if (null != mActivity.mRecyclerView) {
                    RecyclerView.Adapter adapter = mActivity.mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Kept so onStop can cancel the pass; null when no pass is running.
     */
    private CacheUpdateTask mCacheUpdateTask = null;

    /**
     * Inflated once in onCreateDialog; onPrepareDialog fills its text views and
     * onSaveInstanceState reads its scroll position.
     */
    private View mTrackInfoView;

    /**
     * Vertical scroll of the track-info text, saved across recreation and reapplied after the
     * dialog is laid out.
     */
    int mTrackInfoScrollY;
    /**
     * The mTrackInfo* strings hold what the track-info dialog shows; they are saved in
     * onSaveInstanceState and restored in onCreate so a dialog reopened after recreation shows the
     * same text.
     */
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * True while the track-info dialog is open; both dialog exits set it false, and
     * onPrepareDialog fills the view only when it is true.
     */
    boolean mShowingTrackInfo;

    /**
     * Item whose details are being fetched; onPrepareDialog reads it to start the fetch, and a
     * saved non-null value makes onCreate load the playlist with a maximum age of 0.
     */
    AudioItem mGettingTrackItem;
    /**
     * The running fetch; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when results arrive.
     */
    TrackInfoTask mTrackInfoTask;

    // Avoids trying to fetch the same URL over and over again
    volatile String mLastBadHtml;

    /**
     * True when the resource arrays describe a list the manager must expand; decides between
     * loading through the manager and building in onCreate, and gates the reload in onRestart and
     * the save in onStop.
     */
    private boolean mPlaylistExpandable;
    /**
     * Checked by both onServiceConnected and updateListView, whichever runs with both a playlist
     * and a service, and cleared after use so track 0 starts at most once per request.
     */
    private boolean mAutoPlayPending;
    /**
     * Set when the activity is being recreated for a configuration change, so onUserLeaveHint and
     * onDestroy leave playback running; onPause clears it.
     */
    private boolean mConfigChanging;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * The refresh action item, or null before the menu exists or when the refresh item was
     * removed; the spinner methods check it.
     */
    private MenuItem mRefreshMenuItem;

    /**
     * Remembers a spinner request made before the menu item existed, so onCreateOptionsMenu can
     * show the spinner once the item is ready.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Keeps the refresh item in the menu; set only for expandable playlists.
     */
    private boolean mNeedRefreshAction;

    /**
     * -1 means the theme color has not been read yet; onCreate fills it and the share fallback
     * passes it to AppInfo.getAppName.
     */
    int mThemeColor = -1;

    /**
     * Sound type awaiting permission (1 ringtone, 2 notification, 3 alarm, also used as the
     * permission request code) and the row it applies to; -1 in either means nothing is pending.
     */
    private int mPendingPermissionCode = -1;
    private int mPendingTrackIndex = -1;

    /**
     * Read in onStart from PodcastPreferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;

    /**
     * One toast is reused so repeated repeat-mode taps replace its text instead of queueing new
     * toasts.
     */
    private Toast mToast = null;

    private int mPendingSeekPosition = -536870913;
    private int mPendingStatusCode = -536870913;

    /**
     * Last status or error text shown in the track title view, saved across recreation and shown
     * again in onCreate.
     */
    private String mStatusText;

    /**
     * mServiceBound is true only between connect and disconnect; mServiceStarted is true from the
     * moment a bind is requested, so onStart and playTrack do not issue a second bind while the
     * first is pending.
     */
    private boolean mServiceBound = false;
    private boolean mServiceStarted = false;

    /**
     * Switches for the row context-menu entries and the toolbar share action; all start true and
     * nothing shown here changes them.
     */
    private boolean mShowRingtoneItem = true;
    private boolean mShowNotificationItem = true;
    private boolean mShowAlarmItem = true;
    private boolean mShowShareItem = true;
    private boolean mShowShareAction = true;

    /**
     * Current phase of the elapsed-time blink, flipped on each run of mBlinkTask.
     */
    private boolean mBlinkVisible = false;

    /**
     * Shared by all instances; decides whether the parent screen can be reached for up-navigation.
     */
    private static AndromoActivity.ParentNavHelper parentNavHelper = new AndromoActivity.ParentNavHelper();

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread, which the dialog calls in showTrackInfo need.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation seen in onCreate; onPause compares against it to tell a rotation from
     * leaving the screen.
     */
    private int mInitialRotation = -1;

    /**
     * Connection to the playback service. When the service has no playlist or an empty one it
     * receives ours; when it already holds this same list the activity adopts the service's
     * instance instead; a different list in the service is left alone.
     */
    private ServiceConnection mAudioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            LocalBinder serviceBinder = (LocalBinder) binder;
            // The binder holds a reference to the service, which lets the activity call it
            // directly instead of only through intents.
            mAudioService = (AudioService) serviceBinder.serviceRef.get();
            mServiceBound = true;
            if (null != mPlaylist && null != mAudioService) {
                Playlist servicePlaylist = mAudioService.getPlaylist();
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 1;
                    mAudioService.setContinuousPlay(false);
                } else if (mPlaylist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance makes the current index and playback state
                    // the adapter shows the ones the service is changing.
                    mPlaylist = servicePlaylist;
                    mAudioService.playerType = 1;
                    mAudioService.setContinuousPlay(false);
                    // Assumes onCreate has already set up mRecyclerView, since it is cast and used
                    // without a null check.
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play request starts the first track once a service is available.
                if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; mAudioService keeps its last reference until
            // onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * Connection to the cache service; the cache file is loaded on connect so cache entries exist
     * before anything queries them.
     */
    private ServiceConnection mCacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                    LocalBinder serviceBinder = (LocalBinder) binder;
                    mCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                    mCacheServiceBound = true;
                    mCacheService.loadCache(CACHE_FILENAME);
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    mCacheServiceBound = false;
                    mCacheLoader = null;
                }
            };

    /**
     * Each run flips the elapsed-time label between visible and invisible and records the phase in
     * mBlinkVisible.
     */
    private RepeatingTask mBlinkTask = new RepeatingTask (
            new Runnable() {
                @Override
                public void run() {
                    if (mCurrentTimeView != null) {
                        if (mBlinkVisible) {
                            mCurrentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            mCurrentTimeView.setVisibility(View.INVISIBLE);
                        }
                        mBlinkVisible = !mBlinkVisible;
                    }
                }
            }
    );

    /**
     * Copies the service's seek position into the seek bar and time label, then reposts itself
     * every 1000 ms while the service is playing; it stops once playback stops or when the service
     * or seek bar is null.
     */
    private Runnable mSeekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != mAudioService) {
                if (null != mSeekBar) {
                    int seekPosition = mAudioService.getSeekPosition();
                    // A position of -1 still goes to the seek bar, but the label shows 0:00
                    // instead of formatting -1.
                    if (seekPosition != -1) {
                        mSeekBar.setProgress(seekPosition);
                        showCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        mSeekBar.setProgress(seekPosition);
                        showCurrentTime("0:00");
                    }
                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(mSeekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Broadcasts from the playback service are acted on only while the service holds this same
     * playlist, so events about another list do not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED".equals(action)) {
                    // A state change can move the highlighted or playing row, so the whole list is
                    // redrawn.
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ellelor.minionfunnyringtones.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != mSeekBar) {
                        // The position extra is in milliseconds and defaults to 0 when missing.
                        int seekPositionMillis = intent.getIntExtra("com.ellelor.minionfunnyringtones.extra.SEEK_POSITION", 0);
                        mSeekBar.setProgress(seekPositionMillis);
                        showCurrentTime(TimeFormatter.format(seekPositionMillis));
                    }
                } else if ("com.ellelor.minionfunnyringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                } else if ("com.ellelor.minionfunnyringtones.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.ellelor.minionfunnyringtones.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ellelor.minionfunnyringtones.extra.ERROR_MESSAGE");
                    if (null != errorMessage) {
                        // Errors replace the track title text through showStatusText, which also
                        // keeps them for recreation.
                        showStatusText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.minionfunnyringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ellelor.minionfunnyringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    private SetRingtoneReceiver setRingtoneReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's answers to LOAD, EXPAND and SAVE requests and installs the
     * playlist it produced.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, because afterwards the comparison would
                // be made against the newly loaded list.
                boolean restartPlaying = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                // The current repeat and shuffle modes are copied onto the loaded list so the
                // user's settings win over whatever the loaded list carries.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio195048_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current index and position over to
                    // the loaded list before it is shown.
                    syncServicePlaylist(mPlaylist);
                    updateListView();
                    // After a load the list is written back to the file; the expanded case below
                    // does not save, because refreshPlaylist asks the manager to save after
                    // expanding.
                    savePlaylistToFile();
                    if (restartPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 1;
                    }
                }
            } else if ("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no stored list could be used, a fresh expansion from the resource arrays is
                // started.
                refreshPlaylist();
            } else if ("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlaying = mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSameAs(mPlaylist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio195048_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    mPlaylist = loadedPlaylist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(mPlaylist);
                    updateListView();
                    if (restartPlaying) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 1;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist came back.
                hideRefreshSpinner();
            } else if ("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.ERROR".equals(action)) {
                String loaderStatus = intent.getStringExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.STATUS");
                if (null != loaderStatus) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // IllegalArgumentException for any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(loaderStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Hands a freshly loaded playlist to the service while keeping its place. Example: the service
     * holds the same list with index 2 stored, but its current item sits at index 5 of the loaded
     * list; the mismatch makes the index be searched, 5 is found and set, and the playback
     * position is copied before the list is handed over.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (mAudioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.validateState();
                // Callers assign the loaded list to mPlaylist first, so this compares the
                // service's list with the loaded one; an equal list only gets the playback
                // position copied.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    // A service playing some other list keeps it: the method returns before
                    // setPlaylist, so the loaded list is not pushed onto the service.
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // In this case we just want to sync the current position and item index
                    int itemIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it points at the item the service
                    // reports as current; otherwise the item is searched by identity and then by
                    // URI.
                    if (itemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), mAudioService.getCurrentItem())) {
                        AudioItem nowPlaying = mAudioService.getCurrentItem();
                        if (null != nowPlaying) {
                            itemIndex = loadedPlaylist.indexOfItem(nowPlaying);
                            if (itemIndex == -1) {
                                itemIndex = loadedPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            itemIndex = -1;
                        }
                    }
                    // An index of -1 (nothing playing, or the item is gone) leaves the loaded
                    // list's own index unchanged.
                    if (loadedPlaylist.isValidIndex(itemIndex)) {
                        loadedPlaylist.setCurrentIndex(itemIndex);
                    }
                }
                // The playback position is copied whenever the service had a playlist and the
                // method did not return early.
                loadedPlaylist.playbackPosition = mAudioService.getPlaybackPosition();
            }
            mAudioService.setPlaylist(loadedPlaylist);
            mAudioService.playerType = 1;
        }
    }

    /**
     * False for a null or empty URI or while the cache service is not connected; otherwise true
     * only when a file exists at the path the cache service gives for the URI.
     */
    private boolean hasCachedFile(String uri) {
        return mCacheService != null && uri != null && uri.length() > 0 && new File(mCacheService.getPath(uri)).exists();
    }

    /**
     * The label is looked up lazily and cached, so it can be called before or after the view field
     * is cleared.
     */
    private void showCurrentTime(String timeText) {
        if (null == mCurrentTimeView) {
            mCurrentTimeView = findViewById(R.id.time_current);
        }
        if (null != mCurrentTimeView) {
            mCurrentTimeView.setText(timeText);
        }
    }

    /**
     * True only when a service reference exists, a playlist is shown, and isSameAs matches the two
     * lists.
     */
    private boolean isServicePlayingPlaylist() {
        return null != mAudioService && null != mPlaylist && mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * Builds the text used to share a row. Example: title "Boo", artist "Kid", album "Hits", no
     * year gives "Boo (Kid, Hits)"; a title alone gives "Boo"; with no title the URI is used; the
     * result is then wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying) {
        StringBuilder sb = new StringBuilder();
        if (null != nowPlaying) {
            String title = nowPlaying.title;
            if (null != title && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                sb.append(title);
                if (haveArtist || haveAlbum || haveYear) {
                    sb.append(" (");
                    if (haveArtist) {
                        sb.append(artist);
                        if (haveAlbum) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveAlbum) {
                        sb.append(album);
                        if (haveYear) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (haveYear) {
                        sb.append(year);
                    }
                    sb.append(")");
                }
                // A web link also gets its URI appended after a space, so the shared text carries
                // the link.
                if (nowPlaying.isWebLink()) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(nowPlaying.uri);
                }
            } else {
                String fileUrl = nowPlaying.uri;
                if (null != fileUrl && fileUrl.length() > 0) {
                    sb.append(nowPlaying.uri);
                }
            }
        }
        return getString(R.string.listening_to, sb.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On return from the write-settings screen the chain continues with the storage step for
        // the saved type and row if access was granted; otherwise the pending request is dropped.
        if (requestCode == REQUEST_CODE_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (mPendingPermissionCode != -1 && mPendingTrackIndex != -1) {
                    requestStoragePermission(mPendingPermissionCode, mPendingTrackIndex);
                }
            } else {
                mPendingPermissionCode = -1;
                mPendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Both buttons go to the same listener, which tells them apart by the which argument; the
     * cancel listener covers back-press and touches outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        Dialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Records the sound type and row, then asks for storage permission if it is missing, showing a
     * rationale dialog first when the platform says one is due. The type doubles as the request
     * code, so onRequestPermissionsResult knows which sound to set. When permission is already
     * held the sound is set at once and the pending state is cleared.
     */
    private void requestStoragePermission(final int ringtoneType, int trackIndex) {
        mPendingPermissionCode = ringtoneType;
        mPendingTrackIndex = trackIndex;
        // Check storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(Audio195048.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User has denied or cancelled the dialog
                                mPendingPermissionCode = -1;
                                mPendingTrackIndex = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // User has denied or cancelled the dialog
                        mPendingPermissionCode = -1;
                        mPendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Codes 1, 2 and 3 map to the RingtoneManager types; the alarm type's constant is 4,
            // so the codes are not the RingtoneManager values themselves.
            switch (ringtoneType) {
                case 1: setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default: break;
            }
            mPendingPermissionCode = -1;
            mPendingTrackIndex = -1;
        }
    }

    /**
     * Records the type and row, then explains why write-settings access is needed; OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes from
     * there.
     */
    private void requestSettingsPermission(final int ringtoneType, int trackIndex) {
        mPendingPermissionCode = ringtoneType;
        mPendingTrackIndex = trackIndex;
        // Check settings permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Prompt the user once explanation has been shown
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this application rather than
                        // the general list of apps.
                        intent.setData(Uri.parse("package:com.ellelor.minionfunnyringtones"));
                        startActivityForResult(intent, REQUEST_CODE_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User has denied or cancelled the dialog
                        mPendingPermissionCode = -1;
                        mPendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // User has denied or cancelled the dialog
                mPendingPermissionCode = -1;
                mPendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Reads the repeat mode saved by setRepeatMode, defaulting to OFF when nothing was saved; a
     * stored name that is not a RepeatMode constant makes valueOf throw. The playlist, then the
     * service, then OFF are fallbacks used when no mode was read.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // Check for shared preferences
        SharedPreferences sharedPref = getSharedPreferences("com.ellelor.minionfunnyringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != sharedPref) {
            String repeatModeName = sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (null == repeatMode) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                repeatMode = mAudioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gives the shuffle mode for new playlists and for the shuffle toggle; the value starts as
     * SEQUENTIAL, and the fallback branch applies only when it is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (null == shuffleMode) {
            if (null != mPlaylist) {
                shuffleMode = mPlaylist.shuffleMode;
            } else if (null != mAudioService) {
                shuffleMode = mAudioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime grant for writing system settings, so the
     * check passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Also clears the pending-start flag so a later onCreateOptionsMenu does not bring the spinner
     * back.
     */
    private void hideRefreshSpinner() {
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, null);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * The playlist is passed through the manager's static current-playlist slot, so it must be
     * placed there before the SAVE intent is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.SAVE", null, this, Audio195048_PlaylistManager.class);
        intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        Audio195048_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist if it is no older than maxAgeMillis; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.LOAD", null, this, Audio195048_PlaylistManager.class);
        loadIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        loadIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // True when the device has telephony (or it cannot be checked)
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony, so only a device that reports no phone
        // type is treated as lacking it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order that external storage is mounted, that the row exists, that it is not a live
     * stream, and that a ringtone is not being set on a device without telephony, then starts
     * SetRingtoneService with the item, the playlist's audio folder and the type; each failed
     * check shows its own toast.
     */
    private void setAsSystemSound(int position, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            // External storage is available
            if (null != mPlaylist) {
                AudioItem audioItem = null;
                if (mPlaylist.isValidIndex(position)) {
                    audioItem = mPlaylist.getItem(position);
                }
                if (null != audioItem) {
                    boolean liveStream = audioItem.trackType.isLiveStream();
                    if (liveStream) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Set up intent with extras
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ellelor.minionfunnyringtones.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ellelor.minionfunnyringtones.SetRingtoneService.AUDIO_FOLDER", mPlaylist.audioFolder);
                        intent.putExtra("com.ellelor.minionfunnyringtones.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        // Start system ringtone service
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used above and throws IllegalArgumentException
     * for any other value.
     */
    private String soundTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != mAudioService) {
                    // Play hands the whole playlist to the service and then asks it to play the
                    // current index, or 0 when there is no playlist.
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 1;
                    Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                    intent.putExtra("com.ellelor.minionfunnyringtones.extra.TRACK_INDEX", null != mPlaylist ? mPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.ellelor.minionfunnyringtones.extra.PLAYER_TYPE", 1);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (null != mAudioService) {
                    Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != mAudioService) {
                    Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local index moves and the rows are redrawn.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else if (null != mPlaylist) {
                    mPlaylist.previous();
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass());
                    startService(intent);
                } else if (null != mPlaylist) {
                    mPlaylist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                String toastMsg;
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        toastMsg = getString(R.string.audio_shuffle_is_on);
                        break;
                    default:
                    case SHUFFLE:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        toastMsg = getString(R.string.audio_shuffle_is_off);
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then stores it under REPEAT_MODE in the
     * same preferences file currentRepeatMode reads; commit writes synchronously so an immediate
     * read sees the new value. The options menu passes null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (null != mAudioService) {
            mAudioService.setRepeatMode(repeatMode);
        }
        if (null != mPlaylist) {
            mPlaylist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPref = getSharedPreferences("com.ellelor.minionfunnyringtones.SoundBoardActivity", Context.MODE_PRIVATE);
        if (null != sharedPref) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != toastMessage && toastMessage.length() > 0) {
            if (null != toastMessage && toastMessage.length() > 0) {
                // The toast is created once with empty text and reused, so each later call only
                // swaps the text.
                if (null == mToast) {
                    mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (null != mToast) {
                    mToast.setText(toastMessage);
                    mToast.show();
                }
            }
        }
    }

    /**
     * Sets the playlist's current index, gets the item through the adapter, and, when both an item
     * and a service exist, hands the list over and starts playing that index. The title view cache
     * is cleared so showStatusText looks it up again.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem audioItem = null != adapter ? adapter.getItem(position) : null;
        if (null != audioItem && null != mAudioService) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.playerType = 1;
            mAudioService.setContinuousPlay(false);
            Intent intent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
            intent.putExtra("com.ellelor.minionfunnyringtones.extra.TRACK_INDEX", position);
            startService(intent);
            mTrackTitleView = null;
            // When not yet connected, the same play intent is used to bind, and mServiceStarted
            // keeps onStart from binding a second time.
            if (!mServiceBound) {
                mServiceStarted = true;
                bindService(intent, mAudioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void showStatusText(String statusText) {
        mStatusText = statusText;
        // The title view is looked up lazily and may be null after onStop; the text is kept in
        // mStatusText either way.
        if (null == mTrackTitleView) {
            mTrackTitleView = findViewById(R.id.track_title);
        }
        if (null != mTrackTitleView) {
            mTrackTitleView.setText(statusText);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The repeat submenu check mark follows the stored repeat mode, with OFF checked when no
        // mode matches.
        int itemId = R.id.repeat_mode_off;
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu subMenu = item.getSubMenu();
            if (null != subMenu) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when stream metadata arrives; clears the fetch state, then posts the dialog work to
     * the main thread. The title gets the stream's current song after two line separators, and the
     * status lines list online state, listeners, peak, maximum and bitrate.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        mTrackInfoTask = null;
        mGettingTrackItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // Metadata equal by reference to TrackMetadata.empty() is treated like missing
                    // metadata: the title alone and no status text.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            mTrackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
                        } else {
                            mTrackInfoTitle = audioItem.title;
                        }
                        StringBuilder shoutcastInfo = new StringBuilder();
                        shoutcastInfo.append(metadata.onlineStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastInfo.append(newline);
                        shoutcastInfo.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        mTrackInfoShoutcast = shoutcastInfo.toString();
                    } else {
                        mTrackInfoTitle = audioItem.title;
                        mTrackInfoShoutcast = "";
                    }
                    // Artist, album and year stay blank for streams, so onPrepareDialog hides
                    // those sections.
                    mTrackInfoArtist = "";
                    mTrackInfoAlbum = "";
                    mTrackInfoYear = "";
                    mTrackInfoDescription = audioItem.description;
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from the last one that reported a bad status. Example:
     * after onStatus(-1) for URL u, isHtmlChanged(u) is false and onPrepareDialog shows the dialog
     * without fetching again.
     */
    private boolean isHtmlChanged(String html) {
        return html != null && !html.equals(mLastBadHtml);
    }

    /**
     * The managed-dialog API calls this once per id and reuses the result until removeDialog, so
     * per-show content belongs in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
                // can reach its children.
                mTrackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Dialog button clicked
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Back button was pressed
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next showDialog builds and prepares a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (null != mTrackInfoTask) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mGettingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the row context menu with the action as the group id and the row position as the item
     * id; onContextItemSelected reads both back. Invalid positions get no menu items.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != mPlaylist && mPlaylist.isValidIndex(position)) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone setting is offered only on devices with phone support.
            if (mShowRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mShowNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mShowAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShowShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Dispatches on the group id set when the menu was built: 1 to 3 set a system sound, 4 shares,
     * 6 shows track details, 11 and 12 download with and without autoplay, 13 cancels a download,
     * 14 and 15 play, 16 pauses, 17 stops, 18 skips or resets progress, and 19 deletes the cached
     * file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (mShowRingtoneItem) {
                        // Write-settings access is checked first; the storage permission step
                        // follows once that is granted.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (mShowNotificationItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (mShowAlarmItem) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (mShowShareItem) {
                        Intent shareIntent = null;
                        if (null != mPlaylist) {
                            AudioItem audioItem = mPlaylist.getItem(position);
                            if (null != audioItem) {
                                String trackDescription = buildNowPlayingText(audioItem);
                                // An empty description falls back to the listening_to text with
                                // the app name.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, mThemeColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (null != mPlaylist) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (null != audioItem) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // it to start the fetch.
                            mGettingTrackItem = audioItem;
                            showDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                    break;
                case 11:
                    if (null != mPlaylist) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (null != audioItem && audioItem.isDownloadable()) {
                            boolean liveStream = audioItem.trackType.isLiveStream();
                            if (!liveStream) {
                                if (null != mCacheService) {
                                    mCacheService.download(audioItem.uri, false, true);
                                } else {
                                    // Without a connected cache service the same download goes to
                                    // AudioCacheService as an intent, with AUTOPLAY true to match
                                    // the direct call's third argument.
                                    Intent intent = new Intent("com.ellelor.minionfunnyringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ellelor.minionfunnyringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ellelor.minionfunnyringtones.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (null != mPlaylist) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (null != audioItem && audioItem.isDownloadable()) {
                            boolean liveStream = audioItem.trackType.isLiveStream();
                            if (!liveStream) {
                                if (null != mCacheService) {
                                    mCacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.ellelor.minionfunnyringtones.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ellelor.minionfunnyringtones.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ellelor.minionfunnyringtones.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (null != mPlaylist && null != mCacheService) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (null != audioItem) {
                            mCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    if (null != mAudioService) {
                        // Pause and stop act only when the service plays this list and the row is
                        // its current item; other rows do nothing.
                        if (null != mPlaylist && mPlaylist.isSameAs(mAudioService.getPlaylist())) {
                            if (mPlaylist.isCurrentIndex(position)) {
                                mAudioService.playerType = 1;
                                mAudioService.setContinuousPlay(false);
                                Intent intent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 17:
                    if (null != mAudioService) {
                        if (null != mPlaylist && mPlaylist.isSameAs(mAudioService.getPlaylist())) {
                            if (mPlaylist.isCurrentIndex(position)) {
                                mAudioService.playerType = 1;
                                mAudioService.setContinuousPlay(false);
                                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 18:
                    if (null != mAudioService && null != mPlaylist) {
                        boolean updateUi = false;
                        // The current item is skipped in the service. Any other item only has its
                        // saved progress reset to 0, which needs the cache service.
                        if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(position)) {
                            mAudioService.playerType = 1;
                            mAudioService.setContinuousPlay(false);
                            mAudioService.skipCurrentTrack();
                            if (null != mCacheService) {
                                mCacheService.setProgress(mPlaylist.getTrackUri(position), 0);
                            }
                            updateUi = true;
                        } else if (null != mCacheService) {
                            mCacheService.setProgress(mPlaylist.getTrackUri(position), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (null != mPlaylist) {
                        AudioItem audioItem = mPlaylist.getItem(position);
                        if (null != audioItem) {
                            if (null != mCacheService) {
                                mCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                // Without a connected cache service the delete request goes to
                                // AudioCacheService as an intent.
                                Intent intent = new Intent("com.ellelor.minionfunnyringtones.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ellelor.minionfunnyringtones.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The playlist shown in the list; it may be replaced by the service's instance on connect or
     * by a loaded list from the manager.
     */
    private Playlist mPlaylist;
    /**
     * Set when the cache connection comes up; every use checks it for null.
     */
    private AudioCacheService mCacheService;

    /**
     * Set on service connect and set to null in onDestroy; it is not cleared on disconnect.
     */
    private AudioService mAudioService;

    private CacheLoader mCacheLoader;
    private boolean mCacheServiceBound;

    /**
     * View fields are looked up lazily where used; onStop clears the title view and seek bar.
     */
    private SeekBar mSeekBar;
    private TextView mCurrentTimeView;
    private TextView mTrackTitleView;

    private int mToolbarColor;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavHelper.canReachParent(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // A color of -1 is ignored so the previous toolbar color is kept.
        if (color != -1) {
            mToolbarColor = color;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving by the home button stops playback unless a configuration change is under way.
        if (null != mAudioService) {
            if (!mConfigChanging && mAudioService.isPlaying()) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mPlayerType = PodcastPreferences.getPlayerType(this);

        // The service is bound rather than started, so it runs while this activity holds the
        // binding; onStop unbinds.
        if (!mServiceBound && !mServiceStarted) {
            mServiceStarted = true;
            Intent startIntent = new Intent("com.ellelor.minionfunnyringtones.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.ellelor.minionfunnyringtones.extra.PLAYER_TYPE", 1);
            bindService(startIntent, mAudioConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            // Set up player service broadcast receiver
            IntentFilter filter = new IntentFilter("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.ellelor.minionfunnyringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ellelor.minionfunnyringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.ellelor.minionfunnyringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.ellelor.minionfunnyringtones.broadcast.ERROR");
            // CATEGORY_DEFAULT is added so broadcasts that carry that category still match the
            // filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (null == setRingtoneReceiver) {
            // Set up broadcast receiver
            IntentFilter filter = new IntentFilter("com.ellelor.minionfunnyringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ellelor.minionfunnyringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (null == playlistManagerReceiver) {
            // Set up broadcast receiver
            IntentFilter filter = new IntentFilter("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED list is expanded again, a
        // SAVED one is reloaded if no older than a day, and any other status does nothing.
        if (mPlaylistExpandable) {
            // Activity just became visible again
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio195048_PlaylistManager.getStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                // Reload the URIs
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Check cache recency
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mAudioService) {
            // Playback is stopped when the activity is really finishing, but kept when
            // mConfigChanging marks a recreation.
            if (!mConfigChanging && mAudioService.isPlaying()) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        }
        // A fetch still running is cancelled and dropped so its callback does not show a dialog
        // for a destroyed activity.
        if (null != mTrackInfoTask) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackItem = null;
        mAudioService = null;
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or gives the
     * existing adapter the current playlist; then scrolls to the saved row and starts a pending
     * auto-play if the service allows it.
     */
    private void updateListView() {
        if (null != mRecyclerView) {
            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
            if (null == adapter) {
                adapter = new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio195048);
                mRecyclerView.setAdapter(adapter);
            } else {
                adapter = mRecyclerView.getAdapter();
                if (null != adapter) {
                    ((PlaylistAdapter) adapter).setPlaylist(mPlaylist);
                }
            }
            // Get a SharedPreferences handle
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                // The saved row defaults to 0 when nothing was stored.
                int listIndex = prefs.getInt(LIST_INDEX, 0);
                if (null != mLayoutManager) {
                    mLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (mAutoPlayPending) {
                if (null != mPlaylist && null != mAudioService) {
                    // True when the service holds this same playlist.
                    // Track 0 plays if the service is stopped, or if it is paused on a different
                    // list.
                    boolean playingThisList = mPlaylist.isSameAs(mAudioService.getPlaylist());
                    // Example: a service paused on this same list does not restart at track 0,
                    // while one paused on a different list or fully stopped does.
                    if (mAudioService.isStopped() || (mAudioService.isPaused() && !playingThisList)) {
                        playTrack(0);
                    }
                    mAutoPlayPending = false;
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mPlaylistExpandable) {
            // The save is skipped while the manager is still saving, so two writes of the same
            // file do not overlap.
            if (!Audio195048_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }
        if (null != mCacheUpdateTask) {
            mCacheUpdateTask.cancel(true);
            mCacheUpdateTask = null;
        }
        // Both flags are cleared so onStart binds again; a bind still waiting for its connection is
        // undone too.
        if (mServiceBound || mServiceStarted) {
            unbindService(mAudioConnection);
            mServiceBound = false;
            mServiceStarted = false;
        }
        if (null != audioServiceReceiver) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views may be replaced before the next start, so the cached title view and seek bar are
        // dropped and looked up again.
        mTrackTitleView = null;
        mSeekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio195048_activity_title);

        mRecyclerView = findViewById(R.id.recycler);
        // use a linear layout manager
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Get the current theme color
        if (mThemeColor == -1) {
            mThemeColor = AppInfo.getThemeColor(this);
        }

        boolean gettingTrackInfo = false;

        if (null != savedInstanceState) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState.
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mGettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackItem != null) {
                gettingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (null != mStatusText) {
                showStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        mAutoPlayPending = false;

        // When the manager is still loading for an earlier instance, no new request is sent; the
        // flags are restored and the spinner shows if an expansion is running.
        if (!Audio195048_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio195048_track_types, R.array.Audio195048_track_files);
            if (mPlaylistExpandable) {
                mNeedRefreshAction = true;
                {
                    long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                    // Restoring a track-info dialog forces a maximum age of 0, so any stored list
                    // counts as too old.
                    if (mShowingTrackInfo || gettingTrackInfo) {
                        maxAgeMillis = 0;
                    }
                    loadPlaylist(maxAgeMillis);
                }
            } else {
                // Non-expandable lists are built right here from the resource arrays in manual
                // order with the current modes; the playlist id matches the one refreshPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio195048/playlist_668401_617121_195048";
                Playlist.PlaylistExpander loadedExpander = expander.loadTracks(this, R.array.Audio195048_track_files, R.array.Audio195048_track_titles, R.array.Audio195048_track_descriptions, R.array.Audio195048_track_types);
                loadedExpander.orderType = Playlist.OrderType.MANUAL;
                loadedExpander.shuffleMode = currentShuffleMode();
                loadedExpander.repeatMode = currentRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                mPlaylist = loadedExpander.build();

                updateListView();
            }
        } else {
            if (null == savedInstanceState) {
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio195048_track_types, R.array.Audio195048_track_files);
            }
            if (Audio195048_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupAds(this, findViewById(R.id.contentAdLayout));

        // Save the initial rotation so that onPause can tell a rotation from leaving the screen
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            mInitialRotation = display.getRotation();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, under LIST_INDEX in
     * this activity's preferences.
     */
    private void saveListPosition() {
        if (mLayoutManager != null) {
            int firstCompleteItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteItem == RecyclerView.NO_POSITION) {
                firstCompleteItem = 0;
            }
            // Get a SharedPreferences handle
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                // Get the edit handle
                SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    // Save the value
                    edit.putInt(LIST_INDEX, firstCompleteItem);
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mAudioService) {
            // A pause at the same rotation counts as leaving the screen and stops playback; a
            // changed rotation counts as a rotation. Example: rotation 0 in onCreate and 1 now
            // keeps playing.
            if (mAudioService.isPlaying()) {
                Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (null != display) {
                    int newRotation = display.getRotation();
                    if (mInitialRotation == newRotation) {
                        Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                        startService(intent);
                    }
                }
            }
        }
        saveListPosition();
        // Cleared here so a value set during an earlier recreation does not carry over; a
        // configuration change sets it again after onStop and before onDestroy.
        mConfigChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);
        // The share action is pinned to the toolbar with its icon.
        if (mShowShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable playlists; a spinner requested before the menu existed
        // is shown now.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                showRefreshSpinner();
            }
        } else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Replaces the refresh action with an indeterminate progress view; when the menu item does not
     * exist yet, the request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        // Show the refresh spinner until other action completes
        if (mRefreshMenuItem != null) {
            MenuItemCompat.setActionView(mRefreshMenuItem, R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Places a playlist built by the expander, without loading tracks here, in the manager's
     * static slot, then sends the resource array ids so the manager expands the list and saves it
     * to AUDIO_FILENAME. The result arrives as PLAYLIST_EXPANDED or ERROR, which hide the spinner.
     */
    private void refreshPlaylist() {
        // Ask the playlist manager to expand the playlist in the background
        Intent expandIntent = new Intent("com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio195048_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio195048/playlist_668401_617121_195048";
        expander.orderType = Playlist.OrderType.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio195048_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILES_RES_ID", R.array.Audio195048_track_files);
        expandIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio195048_track_titles);
        expandIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio195048_track_descriptions);
        expandIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio195048_track_types);
        expandIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        expandIntent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Share text is chosen in this order: the service's now-playing text, excluding the no_track
     * placeholder, plus the URI of a web link. If that is absent, the local current item. If that
     * is empty too, the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String trackDescription = "";
            // The service's text is used only while it has a current track and the text is neither
            // empty nor the no_track string.
            if (null != mAudioService && mAudioService.hasCurrentTrack()) {
                String nowPlayingText = mAudioService.getNowPlayingText();
                if (null != nowPlayingText && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = mAudioService.getCurrentItem();
                if (null != audioItem && audioItem.isWebLink()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = trackDescription + audioItem.uri;
                }
            } else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                AudioItem audioItem = mPlaylist.getCurrentItem();
                trackDescription = buildNowPlayingText(audioItem);

            }
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to,
                        AppInfo.getAppName(this, mThemeColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
        } else if (itemId == R.id.stop) {
            if (null != mAudioService) {
                Intent intent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            // The list position is stored before the refresh so the list returns to it once the
            // new playlist is shown.
            saveListPosition();
            refreshPlaylist();
        } else if (itemId == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat entries are handled only while a playlist exists; without one the
            // superclass gets the item.
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (mPlaylist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else {
            handled = false;
        }
        // The superclass is consulted only for items this method did not handle.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item being fetched is saved so onCreate can restore it and force a fresh playlist
        // load.
        if (mGettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change so onDestroy keeps playback
        // running.
        mConfigChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog: for the track-info dialog it fills each section and hides a
        // section's heading and divider when its text is empty; for the progress dialog it starts
        // the fetch for mGettingTrackItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case TRACK_INFO_DIALOG_ID:
                if (mShowingTrackInfo) {
                    if (null != mTrackInfoView) {

                        TextView trackInfoTitleView = mTrackInfoView.findViewById(R.id.title_text);
                        if (null != trackInfoTitleView) {
                            // A missing or empty title shows the track_has_no_title text instead.
                            if (null != mTrackInfoTitle && mTrackInfoTitle.length() > 0) {
                                trackInfoTitleView.setText(mTrackInfoTitle);
                            } else {
                                trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                        TextView trackInfoArtistView = mTrackInfoView.findViewById(R.id.artist_text);
                        if (null != mTrackInfoArtist && mTrackInfoArtist.length() > 0) {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != artistLine) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (null != trackInfoArtistView) {
                                trackInfoArtistView.setText(mTrackInfoArtist);
                                trackInfoArtistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != artistHeading) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (null != artistLine) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (null != trackInfoArtistView) {
                                trackInfoArtistView.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                        View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                        TextView trackInfoAlbumView = mTrackInfoView.findViewById(R.id.album_text);
                        if (null != mTrackInfoAlbum && mTrackInfoAlbum.length() > 0) {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != albumLine) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (null != trackInfoAlbumView) {
                                trackInfoAlbumView.setText(mTrackInfoAlbum);
                                trackInfoAlbumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != albumHeading) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (null != albumLine) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (null != trackInfoAlbumView) {
                                trackInfoAlbumView.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                        View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                        TextView trackInfoYearView = mTrackInfoView.findViewById(R.id.year_text);
                        if (null != mTrackInfoYear && mTrackInfoYear.length() > 0) {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != yearLine) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (null != trackInfoYearView) {
                                trackInfoYearView.setText(mTrackInfoYear);
                                trackInfoYearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != yearHeading) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (null != yearLine) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (null != trackInfoYearView) {
                                trackInfoYearView.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                        TextView trackInfoShoutcastView = mTrackInfoView.findViewById(R.id.shoutcast_text);
                        if (null != mTrackInfoShoutcast && mTrackInfoShoutcast.length() > 0) {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != shoutcastLine) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (null != trackInfoShoutcastView) {
                                trackInfoShoutcastView.setText(mTrackInfoShoutcast);
                                trackInfoShoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (null != shoutcastHeading) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (null != shoutcastLine) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (null != trackInfoShoutcastView) {
                                trackInfoShoutcastView.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                        TextView trackInfoDescriptionView = mTrackInfoView.findViewById(R.id.description_text);
                        if (null != mTrackInfoDescription && mTrackInfoDescription.length() > 0) {
                            if (null != descriptionHeading) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (null != descriptionLine) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (null != trackInfoDescriptionView) {
                                trackInfoDescriptionView.setText(mTrackInfoDescription);
                                trackInfoDescriptionView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = mTrackInfoView.findViewById(R.id.scrollview);
                                if (null != scrollView) {
                                    // The scroll is posted so it runs after the text has been laid
                                    // out; before that the view has no height to scroll to.
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, mTrackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (null != descriptionHeading) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (null != descriptionLine) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (null != trackInfoDescriptionView) {
                                trackInfoDescriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                final AudioItem item = mGettingTrackItem;
                if (null != item) {
                    if (item.trackType.isLiveStream()) {
                        // A stream URL that already reported a bad status is not fetched again;
                        // the dialog opens with empty metadata instead.
                        if (isHtmlChanged(item.uri)) {
                            mGettingTrackItem = item;
                            MetadataLoadTask.Callback callback = new MetadataLoadTask.Callback() {
                                @Override
                                public void onMetadataLoaded(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public void onStatus(String html, int statusCode) {
                                    // Status codes -3 and -1 record the URL so later requests for
                                    // it skip the network.
                                    switch (statusCode) {
                                        case -3:
                                        case -1:
                                            mLastBadHtml = html;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            mTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        mGettingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackTags tags) {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                mGettingTrackItem = null;
                                // File tags fill artist, album and year; null tags leave those
                                // sections empty so they are hidden.
                                mTrackInfoTitle = item.title;
                                if (null != tags) {
                                    mTrackInfoArtist = tags.artist;
                                    mTrackInfoAlbum = tags.album;
                                    mTrackInfoYear = tags.year;
                                } else {
                                    mTrackInfoArtist = "";
                                    mTrackInfoAlbum = "";
                                    mTrackInfoYear = "";
                                }
                                mTrackInfoShoutcast = "";
                                mTrackInfoDescription = item.description;
                                mTrackInfoScrollY = 0;
                                mShowingTrackInfo = true;
                                mTrackInfoTask = null;
                                showDialog(TRACK_INFO_DIALOG_ID);
                            }
                        };
                        if (item.isAssetFile()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            mTrackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String basePath = mPlaylist.audioFolder;
                                // The playlist's audio folder, when set, is prefixed. Example:
                                // folder "sounds" and URI "a.mp3" open "sounds/a.mp3".
                                if (null != basePath && !"".equals(basePath)) {
                                    fileName = basePath + "/" + fileName;
                                }
                                // An IOException, including a missing asset, shows the dialog with
                                // the title and description only.
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                mTrackInfoTask = null;
                                mGettingTrackItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                            mGettingTrackItem = null;
                                            mTrackInfoTask = null;
                                            mTrackInfoTitle = item.title;
                                            mTrackInfoArtist = "";
                                            mTrackInfoAlbum = "";
                                            mTrackInfoYear = "";
                                            mTrackInfoShoutcast = "";
                                            mTrackInfoDescription = item.description;
                                            mTrackInfoScrollY = 0;
                                            mShowingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG_ID);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their tags read
                            // from the URI by RemoteTrackInfoTask.
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            mTrackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and a toast reports
                    // that details are unavailable.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                                String text = getString(R.string.unable_to_get_track_info);
                                Toast.makeText(Audio195048.this, text, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    // Event raised when a request for permission resolves
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types sent by requestStoragePermission; a grant sets
        // the sound for the stored row. The pending type and row are cleared afterwards for every
        // request code.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSystemSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSystemSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setAsSystemSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingPermissionCode = -1;
        mPendingTrackIndex = -1;
    }

}
