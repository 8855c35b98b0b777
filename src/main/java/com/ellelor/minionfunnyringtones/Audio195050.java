/*
 * Runs a soundboard screen that lists audio tracks, plays them through a bound audio service, and
 * lets a row be shared or set as the ringtone, notification or alarm sound. On create, the
 * playlist is built directly from resource arrays, or, when it is expandable, loaded or expanded
 * by a separate playlist-manager service that answers by broadcast. The list that comes back is
 * handed to the playlist adapter and to the audio service. onStart binds the audio service and
 * registers the broadcast receivers, and onStop undoes both, so service updates reach the screen
 * only between the two. Setting a sound passes a write-settings check and then a
 * storage-permission check, carrying the pending type and row in fields across dialogs and
 * activity results. Track info is fetched by background tasks behind a progress dialog and shown
 * in a second dialog whose text is kept in fields that survive recreation.
 */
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.ellelor.minionfunnyringtones.Playlist.RepeatMode;
import com.ellelor.minionfunnyringtones.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, and it is passed to
 * PlaylistAdapter in refreshList as both the row-click and the row-context-menu listener.
 */
public class Audio195050 extends AndromoActivity
		implements
			View.OnClickListener,
			PlaylistAdapter.OnItemClickListener,
			PlaylistAdapter.OnItemContextMenuListener {
	private static boolean useDefaultFlag = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ParentNavHelper parentChecker = new AndromoActivity.ParentNavHelper();

	/**
	 * Sound type waiting on a permission step (1 ringtone, 2 notification, 3 alarm); -1 means
	 * nothing is pending. The type is also used as the permission request code, so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist row waiting on the same permission step, or -1. Both pending fields are set
	 * together and cleared together on every path that ends the step.
	 */
	private int pendingPermissionIndex = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences; the service calls in this class pass player
	 * type 1 directly instead of reading this field.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Preference key under which saveListIndex stores the first fully visible row, read back by
	 * refreshList to restore the scroll position.
	 */
	protected static final String KEY_LIST_INDEX = "listIndex";

	/**
	 * Bundle key for pendingTrackItem; onCreate treats its presence as a track-info fetch that was
	 * under way before recreation.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Bundle key that carries lastBadHtml across recreation.
	 */
	private static final String BAD_HTML_KEY = "LastBad7Html";

	/**
	 * Created on first use by setRepeatMode and then reused, so each new repeat message updates
	 * the same toast.
	 */
	private Toast toast = null;

	private int unsetPosition = -536870913;
	private int unsetDuration = -536870913;

	/**
	 * True only between onServiceConnected and a disconnect or onStop.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks that bindService has already been called. This keeps onStart and playTrackAt from
	 * binding twice, and lets onStop unbind a bind whose connection has not arrived yet.
	 */
	private boolean serviceStartRequested = false;

	/**
	 * These flags gate the context-menu entries and the share action; onContextItemSelected checks
	 * them again, so a flag turned off also blocks a selection.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	private boolean timeBlinkVisible = false;
	/**
	 * Each run applies the current flag and then flips it, so successive runs alternate the time
	 * view between shown and hidden. Nothing happens while the view has not been found.
	 */
	private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Set when the connection arrives and cleared in onDestroy; nearly every use is guarded by a
	 * null check, because the binding completes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * -1 means the theme color has not been read yet; onCreate fills it from AppInfo.
	 */
	int themeColor = -1;

	/**
	 * Created during construction on the activity's thread, so runnables posted to it from task
	 * callbacks run where the dialogs can be touched.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * On connect, the service is given this playlist if it holds none. If it already holds an
	 * equal list, the activity adopts the service's instance instead. A different list that is
	 * playing is left alone. Any pending autoplay then starts at row 0.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
											 final IBinder binder) {
			// The binder must be a LocalBinder; any other binder type would throw
			// ClassCastException here.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			if (playlist != null && audioService != null) {
				Playlist playingList = audioService.getPlaylist();
				if (playingList == null || playingList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					audioService.setContinuousPlay(false);
				} else if (playlist.isSameAs(playingList)) {
					// Adopting the service's own instance means index changes the service makes
					// are seen directly by this activity and its adapter, with no copy to keep in
					// step.
					playlist = playingList;
					audioService.playerType = 1;
					audioService.setContinuousPlay(false);
					PlaylistAdapter adapter =
							(PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playingList);
					}
				}
				// Cleared after one use, so a later reconnect does not restart the first track.
				if (autoPlayOnConnect) {
					playTrackAt(0);
					autoPlayOnConnect = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only serviceBound is reset; serviceStartRequested stays set, so onStop still
			// unbinds.
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheLoader cacheLoader;
	/**
	 * On connect, the cache service is told to load its cache file right away, so cache lookups
	 * made later in this class see stored entries.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className,
											 final IBinder binder) {
			audioCacheService =
					(AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.loadCache(CACHE_FILENAME);
		}
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * The list this screen shows. It is replaced on each playlist-manager broadcast and may be the
	 * same instance the audio service holds after connect.
	 */
	private Playlist playlist;
	private int toolbarColor;

	/**
	 * Cache file name passed to the cache service when it connects.
	 */
	private static final String CACHE_FILENAME = "Audio195050_cache.dat";
	/**
	 * Cancelled and dropped in onStop, so no sync runs while the screen is stopped.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Copies the service's seek position into the seek bar and time label. A position of -1 is
	 * shown as "0:00". The runnable reposts itself every 1000 ms only while the service reports
	 * playing, so it stops on its own when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getSeekPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					// Looked up lazily, so the updater works even if it runs before anything else
					// has found the view.
					if (currentTimeView == null) {
						currentTimeView =
								findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText(TimeFormatter.format(position));
					}
				} else {
					seekBar.setProgress(position);
					if (currentTimeView == null) {
						currentTimeView =
								findViewById(R.id.time_current);
					}
					if (currentTimeView != null) {
						currentTimeView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Set false in onCreate; it is consumed by onServiceConnected or refreshList, whichever sees
	 * it true first.
	 */
	private boolean autoPlayOnConnect;

	/**
	 * Track-info dialog text. It is filled before showDialog(2), read in onPrepareDialog, and
	 * saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the info dialog. It is reset to 0 for each new track
	 * and saved from the live scroll view.
	 */
	int trackInfoScrollY;

	/**
	 * True when the track arrays need the playlist manager. It decides whether onRestart reloads
	 * and whether onStop saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Kept so setStatusText can be replayed from the saved state in onCreate.
	 */
	private String statusText;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause. onDestroy and
	 * onUserLeaveHint read it to avoid stopping playback during a configuration change.
	 */
	private boolean activityRetained;

	/**
	 * True while the info dialog is meant to be visible. Closing the dialog clears it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Running info or metadata task. Cancelling the progress dialog or destroying the activity
	 * cancels it with interrupt.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Last stream URL for which the metadata task reported status -1 or -3. While a live item's
	 * URI equals it, onPrepareDialog skips the network fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), consumed by
	 * onPrepareDialog, and cleared when results arrive or the fetch is abandoned.
	 */
	AudioItem pendingTrackItem;

	private static final String STATUS_KEY = "StatusText";
	private static final String EXPANDED_KEY = "PlaylistIsExpandable";
	private static final String SHOW_REFRESH_PROGRESS_KEY =
			"StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
	/**
	 * Held only while the refresh action is kept in the menu, so progress can be swapped into it
	 * later.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records that progress was requested before the menu existed; onCreateOptionsMenu shows it
	 * once the refresh item is created.
	 */
	private boolean showProgressOnRefresh;
	/**
	 * Whether the menu keeps the refresh item. It is set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean refreshActionNeeded;

	/**
	 * Display rotation seen in onCreate. onPause compares it to tell a rotation from leaving the
	 * screen.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for a row. With a title, it gives the title plus the non-empty artist,
	 * album and year in parentheses, separated by commas, and the URI for web links. Without a
	 * title, it gives the URI. For example, title "Boo" with album "Best" gives "Boo (Best)", and
	 * adding artist "Kev" gives "Boo (Kev, Best)". The result is wrapped in the listening_to
	 * string; a null item formats an empty name.
	 */
	private String describeItem(AudioItem item) {
		String name = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				name = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean artistInfo = artist != null && artist.length() > 0;
				boolean albumInfo = album != null && album.length() > 0;
				boolean yearInfo = year != null && year.length() > 0;
				if (artistInfo || albumInfo || yearInfo) {
					name += " (";
					if (artistInfo) {
						name += artist;
						if (albumInfo) {
							name += ", " + album;
						}
						if (yearInfo) {
							name += ", " + year;
						}
					} else if (albumInfo) {
						name += album;
						if (yearInfo) {
							name += ", " + year;
						}
					} else if (yearInfo) {
						name += year;
					}
					name += ")";
				}
				if (item.isWebLink()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					name = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, name);
	}

	/**
	 * The pending fields are recorded first, because the rationale dialog and the permission
	 * result both return later and need the type and row. If the permission is already granted,
	 * the sound is set at once and the pending state is cleared. Type 1 maps to ringtone, 2 to
	 * notification and 3 to alarm.
	 */
	private void checkStoragePermissionThenSet(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final android.content.DialogInterface dialog,
									final int which) {
								// Both dialog buttons share this listener, so the button is chosen
								// by `which`. Any answer other than OK ends the pending step.
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// The request code is the pending sound type, which
										// onRequestPermissionsResult matches in its cases 1 to 3.
										ActivityCompat.requestPermissions(
												Audio195050.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									case Dialog.BUTTON_NEGATIVE:
									default: {
										pendingPermissionType = -1;
										pendingPermissionIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final android.content.DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				// No rationale is needed, so the system prompt is shown directly, again with the
				// sound type as request code.
				ActivityCompat.requestPermissions(this,
						new String[]{
								Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			switch (type) {
				case 1: {
					setAsSoundType(position,
							RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsSoundType(position,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsSoundType(position,
							RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Cleared here because the set call above finished synchronously, leaving nothing
			// pending.
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing maxAge in milliseconds.
	 * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver;
	 * the second answer starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.LOAD",
				null, this,
				Audio195050_PlaylistManager.class);
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME",
				"Audio195050_playlist.json");
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Called by the metadata task when stream metadata arrives. Task and pending item are cleared
	 * at once, and the dialog swap is posted to uiHandler so it runs on the thread that owns the
	 * dialogs.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Metadata is used only when it is non-null and is not the
					// TrackMetadata.empty() object itself, compared by reference.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						String lineSep =
								System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							// With a song title "X", the dialog title becomes the item title, two
							// line separators, then "X".
							trackInfoTitle = item.title
									+ lineSep + lineSep
									+ metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// Builds the stream section from online status, current and unique
						// listeners, peak, maximum and bitrate, one per line.
						trackInfoShoutcast =
								(metadata.onlineStatus != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
										+ lineSep
										+ getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners)
										+ lineSep
										+ getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
										+ lineSep
										+ getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
										+ lineSep
										+ getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams provide no artist, album or year, so those sections are emptied and
					// hidden by onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the service and the playlist, and stores its name under REPEAT_MODE in
	 * the preferences that getRepeatMode reads, so the choice outlives this screen. A null or
	 * empty message shows no toast, which is the path the options menu takes.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.ellelor.minionfunnyringtones.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right after already sees
				// the new mode.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same listener serves OK and Cancel, so callers switch on the button. The cancel listener
	 * covers back presses and outside touches, which trigger neither button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * This returns true when the URI is non-null and is not the last URL recorded through
	 * onStatus. A URL recorded there skips the network fetch next time and shows info with
	 * empty metadata. The value survives recreation through BAD_HTML_KEY.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50.
	 * onActivityResult picks up from there, checks again, and continues to the storage-permission
	 * step with the pending values stored here.
	 */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingPermissionType = type;
		pendingPermissionIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							final android.content.DialogInterface dialog, final int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.ellelor.minionfunnyringtones"));
								startActivityForResult(intent, 50);
								break;
							}
							case Dialog.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(
							final android.content.DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The caller has already assigned newPlaylist to the playlist field, so the isEqualTo
		// check compares the service's list with the new one. If the service holds a different
		// list under another identity, it is left untouched. If it holds an older copy of this
		// list, the current track is carried over before the service is given the new copy.
		if (audioService != null && newPlaylist != null) {
			Playlist playing = audioService.getPlaylist();
			if (playing != null) {
				Playlist.validateState();
				if ( ! playing.isEqualTo(playlist)) {
					if ( ! playing.isSameAs(newPlaylist)) {
						return;
					}
					// When the service's index is -1, or no longer points at the item it is
					// playing, the index is found again in the new list, first by item and then by
					// URI.
					int index = playing.getCurrentIndex();
					if (index == -1
							|| ! AudioItem.areSame(
							playing.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOfItem(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An invalid result such as -1 leaves the new list's own current index as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback position is copied so the refreshed list resumes at the same position
				// as the service.
				newPlaylist.playbackPosition = audioService.getPlaybackPosition();
			}
			// Reached whenever the early return above does not fire, including when the service
			// held no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 1;
		}
	}

	/**
	 * The text is stored in statusText so it is saved with the instance state. The view is looked
	 * up again when playTrackAt or onStop has cleared the cached reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The playlist's current index is set first, so the play intent and the list agree. The item
	 * comes from the adapter, so the position is an adapter row. Playback needs the service, and a
	 * null adapter or item makes the call do nothing after the index change.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null
				? adapter.getItem(position)
				: null);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setContinuousPlay(false);
				// The play action and target class come from the service itself. TRACK_INDEX tells
				// it which row to start.
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				intent.putExtra("com.ellelor.minionfunnyringtones.extra.TRACK_INDEX",
						position);
				startService(intent);
				trackTitleView = null;
				// Binds again when the connection has been lost, and marks the request so onStart
				// and onStop see a bind as under way.
				if (!serviceBound) {
					serviceStartRequested = true;
					bindService(intent, audioServiceConnection,
							Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream, and, for ringtones only, that the device has telephony. The
	 * first check that fails shows a long toast. When all pass, SetRingtoneService is started with
	 * the item, the playlist's audio folder and the RingtoneManager type; its result comes back as
	 * a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSoundType(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item =
						playlist.isValidIndex(position)
								? playlist.getItem(position)
								: null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(Audio195050.this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						if ( ! hasTelephony()
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Audio195050.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(
									this, SetRingtoneService.class);
							intent.putExtra("com.ellelor.minionfunnyringtones.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra("com.ellelor.minionfunnyringtones.SetRingtoneService.AUDIO_FOLDER",
									playlist.audioFolder);
							intent.putExtra("com.ellelor.minionfunnyringtones.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Audio195050.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio195050.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio195050.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException; the callers here pass only those three constants.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				name = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return name;
	}

	/**
	 * The playlist template (id, type, modes, class name) is published through the static
	 * setCurrentPlaylist before the service starts, because the Intent carries only resource ids and file
	 * options. The id must match the one built in onCreate.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio195050_PlaylistManager.class);
		// The playlist id must match the one onCreate uses for non-expandable lists, so both paths
		// build the same list identity.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio195050.this);
		expander.playlistId = "Audio195050/playlist_668401_617121_195050";
		expander.orderType = Playlist.OrderType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio195050_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio195050_track_files);
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio195050_track_titles);
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio195050_track_descriptions);
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio195050_track_types);
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME",
				"Audio195050_playlist.json");
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The refresh progress stays until PLAYLIST_EXPANDED, or an ERROR broadcast with
		// ERROR_EXPANDING, arrives.
		showRefreshProgress();
	}

	/**
	 * The adapter is created once, with this activity as both listeners; later calls only swap its
	 * playlist. The scroll position stored by saveListIndex is then restored, with 0 as the
	 * default.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(
						new PlaylistAdapter(this,
								Audio195050.this,
								Audio195050.this,
								playlist, R.layout.audio_list_row_audio195050));
			} else {
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt(KEY_LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Start playback (once).
			if (autoPlayOnConnect
					&& playlist != null
					&& audioService != null) {
				boolean playingThisList =
						playlist.isSameAs(
								audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused()
						&& ! playingThisList)) {
					playTrackAt(0);
				}
				autoPlayOnConnect = false;
			}
		}
	}

	/**
	 * Reads the stored mode name and defaults to OFF. RepeatMode.valueOf throws if the stored name
	 * matches no constant. The fallbacks below apply only when the preferences object is null.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.ellelor.minionfunnyringtones.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
							RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Starts from SEQUENTIAL, and that value is what is returned.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row. NO_POSITION, which occurs when the list is empty or no
	 * row is fully visible, is stored as 0.
	 */
	private void saveListIndex() {
		if (layoutManager != null) {
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(KEY_LIST_INDEX, index);
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service holds a list equal to this screen's. The service receiver and the
	 * prev/next buttons depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists only from API 23; earlier versions have no runtime check for
	 * this permission, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(Audio195050.this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as telephony-capable. Only PHONE_TYPE_NONE returns false,
	 * which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType()
				!= TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * If the refresh item does not exist yet, the request is deferred through
	 * showProgressOnRefresh until onCreateOptionsMenu runs.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem,
					R.layout.actionbar_indeterminate_progress);
			showProgressOnRefresh = false;
		} else {
			showProgressOnRefresh = true;
		}
	}

	/**
	 * The deferred flag is also cleared, so a menu created later does not start progress that has
	 * already ended.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		showProgressOnRefresh = false;
	}

	/**
	 * The playlist is published through the static setCurrentPlaylist before the service starts, because
	 * the Intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.action.SAVE",
				null, this,
				Audio195050_PlaylistManager.class);
		intent.putExtra("com.ellelor.minionfunnyringtones.PlaylistManager.extra.FILENAME",
				"Audio195050_playlist.json");
		Audio195050_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared static helper with the "material" key.
		return parentChecker.canReachParent(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activities come from a string-array resource.
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// SetRingtoneReceiver - receives broadcasts when a ringtone is set.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.minionfunnyringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ellelor.minionfunnyringtones.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// PlaylistManagerReceiver - receives broadcasts from the playlist manager.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles load, expand, save and error results from the playlist manager. A loaded or
		 * expanded list becomes this screen's playlist, takes the stored repeat and shuffle modes,
		 * is synced into the service and shown. A list that could not be loaded is expanded
		 * instead.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// playNow is decided against the old playlist, before it is replaced below. It is
				// true when the service holds no list or holds the one being replaced.
				boolean playNow = false;
				if (audioService != null) {
					Playlist playing = audioService.getPlaylist();
					if (playing == null || playing.isSameAs(playlist)) {
						playNow = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList =
						Audio195050_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					// The stored modes override whatever the loaded file carried, so the user's
					// current choice wins.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					// Saving straight after a load writes the overridden modes back to the JSON
					// file.
					savePlaylist();
					if (playNow) {
						// Safe only because playNow is true only when audioService was non-null
						// above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
			} else if ("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// The saved file could not be used, so the list is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playNow = false;
				if (audioService != null) {
					Playlist playing = audioService.getPlaylist();
					if (playing == null || playing.isSameAs(playlist)) {
						playNow = true;
					}
				}
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedList =
						Audio195050_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshList();
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
				}
				hideRefreshProgress();
			} else if ("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status name must match a PlaylistStatus constant; valueOf throws otherwise.
				// Only ERROR_EXPANDING changes the screen, by ending the refresh progress.
				String statusKey =
						intent.getStringExtra(
								"com.ellelor.minionfunnyringtones.PlaylistManager.extra.STATUS");
				if (statusKey != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusKey);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshProgress();
							break;
						}
						default: {
						}
					}
				}
			}
		}
	}

	// AudioServiceReceiver - receives broadcasts from the AudioService.
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Ignores every broadcast unless the service is playing this screen's list, so another
		 * list's updates never reach these rows. STATE_CHANGED redraws all rows, POSITION_CHANGED
		 * moves the seek bar and time label (position defaults to 0), and ERROR shows the message
		 * in the title view.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED".equals(action)) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.ellelor.minionfunnyringtones.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.ellelor.minionfunnyringtones.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (currentTimeView == null) {
							currentTimeView = findViewById(R.id.time_current);
						}
						if (currentTimeView != null) {
							currentTimeView.setText(TimeFormatter.format(position));
						}
					}
				} else if ("com.ellelor.minionfunnyringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				} else if ("com.ellelor.minionfunnyringtones.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ellelor.minionfunnyringtones.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
							"com.ellelor.minionfunnyringtones.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	// AudioCacheServiceReceiver - receives broadcasts from the AudioCacheService.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Runs off the UI thread and reconciles the cache service's entries with the playlist. It
	 * returns a Boolean that says whether any entry changed. The activity field must be set before
	 * execute, because doInBackground dereferences it straight away.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio195050 activity;
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateList = false;
			if (activity.playlist != null) {
				if (activity.audioCacheService != null) {
					// Both policies are read once, at the start of the run.
					boolean keepCache = CachePolicy.isCachingEnabled();
					boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
					if (activity.audioService != null) {
						boolean isPlayingThisPlaylist = activity.playlist.isSameAs(
								activity.audioService.getPlaylist());
						// When the service is on another list, AudioItem.empty() is the item each
						// row is compared against.
						AudioItem currentItem = (isPlayingThisPlaylist
								? activity.audioService.getCurrentItem()
								: AudioItem.empty());
						int listCount = activity.playlist.size();
						// The loop also stops early once the task is cancelled, which onStop does.
						for (int i = 0; i < listCount && ! isCancelled(); i++) {
							AudioItem listItem = activity.playlist.getItem(i);
							if (listItem != null) {
								String path = listItem.uri;
								boolean isCurrentItem =
										listItem.isSameItem(currentItem);
								// For each cached item, the downloaded flag is cleared unless caching
								// is enabled and the file still exists on disk.
								if (activity.audioCacheService.containsItem(path)) {
									// The audio file is cached. Should it be removed?
									CacheItem cacheItem =
											activity.audioCacheService.getItem(path);
									// For example, a downloaded entry is unflagged when caching is
									// off, or when caching is on but the file at the cache path is
									// gone.
									if (cacheItem.downloaded
											&& ! (keepCache
											&& activity.audioCacheService != null
											&& path != null
											&& path.length() > 0
											&& new File(activity
											.audioCacheService.getPath(path))
											.exists())) {
										activity.audioCacheService.setDownloaded(path, false);
										updateList = true;
									}
									// Check the status of the cache item to see if it needs
									// changing.
									CacheItem.Status cacheStatus =
											cacheItem.status;
									// Queue for downloading?
									if (autoDownload
											&& cacheStatus == CacheItem.Status.QUEUED) {
										if (listItem.isDownloadable()) {
											if ( ! listItem.trackType.isLiveStream()) {
												activity.audioCacheService.download(
														listItem.uri, false, false);
											}
										}
										// Stop?
									} else if ((cacheStatus
											== CacheItem.Status.PLAYING
											|| cacheStatus
											== CacheItem.Status.STREAMING)
											&& (! isPlayingThisPlaylist || ! isCurrentItem)) {
										activity.audioCacheService.setStatus(
												path, CacheItem.Status.STOPPED);
										updateList = true;
									}
								}
								// Should any cache status be changed?
								if (isPlayingThisPlaylist
										&& isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(
													path,
													CacheItem.Status.STREAMING);
											updateList = true;
										} else {
											activity.audioCacheService.setStatus(
													path,
													CacheItem.Status.PLAYING);
											updateList = true;
										}
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(
												path,
												CacheItem.Status.PAUSED);
										updateList = true;
									}
								}
							}
						}
					} else {
						// Without the audio service, only the downloaded-flag check runs.
						int listCount = activity.playlist.size();
						for (int i = 0; i < listCount && ! isCancelled(); i++) {
							AudioItem listItem = activity.playlist.getItem(i);
							if (listItem != null) {
								String path = listItem.uri;
								if (activity.audioCacheService.containsItem(path)) {
									// The audio file is cached. Should it be removed?
									CacheItem cacheItem =
											activity.audioCacheService.getItem(path);
									if (cacheItem.downloaded
											&& ! (keepCache
											&& activity.audioCacheService != null
											&& path != null
											&& path.length() > 0
											&& new File(activity
											.audioCacheService.getPath(path)).exists())) {
										activity.audioCacheService.setDownloaded(path, false);
										updateList = true;
									}
								}
							}
						}
					}
				}
			}
			return updateList;
		}
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a Boolean on every path, so this cast holds. A cancelled task
			// skips the redraw.
			boolean updateList = (Boolean) result;
			if ( ! isCancelled()) {
				if (updateList) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter =
								activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Each entry's group id encodes the action and its item id the row position;
	 * onContextItemSelected reads both back. The ringtone entry also needs telephony, and nothing
	 * is added for an invalid row.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (showRingtoneOption && hasTelephony()) {
				menu.add(1,
						position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (showNotificationOption) {
				menu.add(2,
						position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmOption) {
				menu.add(3,
						position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (showShareOption) {
				menu.add(4,
						position,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. If the permission is now
		// granted and a step is pending, it continues to the storage check; otherwise the pending
		// step is dropped. Every request code still reaches the superclass.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
					checkStoragePermissionThenSet(pendingPermissionType, pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Play sends the playlist's current index (0 without a playlist) with player type 1. Pause and
	 * stop go straight to the service. Prev and next go through the service only when it is
	 * playing this list; otherwise they just move the list's current row and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 1;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.ellelor.minionfunnyringtones.extra.TRACK_INDEX",
							(playlist != null
									? playlist.getCurrentIndex()
									: 0));
					intent.putExtra("com.ellelor.minionfunnyringtones.extra.PLAYER_TYPE",
							1);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode;
				String toastText;
				// Picks the opposite shuffle mode and its message, based on the mode
				// getShuffleMode reports.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					shuffleMode = ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat) {
				// Each press advances OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS
				// back to OFF, with a toast naming the new mode.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int position = item.getItemId();
		// The menu item id is the list position set in onCreateItemContextMenu. An id of -1 is passed
		// to the superclass.
		if (position != -1) {
			int groupId = item.getGroupId();
			// Group 4 shares the row's description as plain text. Groups 1 to 3 set a sound,
			// checking write-settings access first and storage second. Group 6 opens the progress
			// dialog, whose preparation starts the info fetch. Groups 11 and 12 download with and
			// without autoplay, and 13 cancels a download. Groups 14 and 15 play the row, 16 and
			// 17 pause or stop it only when it is the service's current row, and 19 deletes its
			// cached file.
			switch (groupId) {
				case 4: {
					if (showShareOption) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String name = describeItem(audioItem);
								// Falls back to the app name when the description text is empty.
								if (name.length() == 0) {
									name = getString(R.string.listening_to,
											AppInfo.getAppName(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, name);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}
				case 1: {
					if (showRingtoneOption) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				}
				case 2: {
					if (showNotificationOption) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				}
				case 3: {
					if (showAlarmOption) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
					}
					break;
				}
				case 6: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if ( ! audioItem.trackType.isLiveStream()) {
									// Uses the bound cache service when there is one; otherwise
									// the same request goes to AudioCacheService by intent, with
									// autoplay true.
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri,
												false, true);
									} else {
										Intent intent = new Intent(
												"com.ellelor.minionfunnyringtones."
														+ "AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.ellelor.minionfunnyringtones.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra("com.ellelor.minionfunnyringtones.extra.AUTOPLAY",
												true);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				}
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if ( ! audioItem.trackType.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.download(audioItem.uri,
												false, false);
									} else {
										Intent intent = new Intent(
												"com.ellelor.minionfunnyringtones."
														+ "AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
										intent.putExtra("com.ellelor.minionfunnyringtones.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra("com.ellelor.minionfunnyringtones.extra.AUTOPLAY",
												false);
										startService(intent);
									}
								}
							}
						}
					}
					break;
				}
				case 13: {
					// Cancelling needs the bound cache service; there is no intent fallback for
					// this action.
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15: {
					playTrackAt(position);
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						boolean inCurrentList =
								playlist.isSameAs(
										audioService.getPlaylist());
						boolean selected =
								inCurrentList && playlist.isCurrentIndex(position);
						if (selected) {
							audioService.playerType = 1;
							audioService.setContinuousPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null) {
						boolean inCurrentList =
								playlist.isSameAs(
										audioService.getPlaylist());
						boolean selected =
								inCurrentList && playlist.isCurrentIndex(position);
						if (selected) {
							audioService.playerType = 1;
							audioService.setContinuousPlay(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// This resets the saved progress to 0. When the row is the one the
				// service is playing, the current track is skipped as well.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean inCurrentList =
								playlist.isSameAs(
										audioService.getPlaylist());
						boolean selected =
								inCurrentList && playlist.isCurrentIndex(position);
						boolean refresh = false;
						if (selected) {
							audioService.playerType = 1;
							audioService.setContinuousPlay(false);
							audioService.skipCurrentTrack();
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getTrackUri(position), 0);
							}
							refresh = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getTrackUri(position), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter =
									recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Deletes through the bound cache service when available, and
							// otherwise by a DELETE intent to AudioCacheService.
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								Intent intent = new Intent(
										"com.ellelor.minionfunnyringtones."
												+ "AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ellelor.minionfunnyringtones.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}
				default: {
					handled = false;
					break;
				}
			}
		} else {
			handled = false;
		}
		if ( ! handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio195050_activity_title);

		// The list views are set up before anything else, because refreshList below needs
		// recyclerView and layoutManager.
		this.recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the info-dialog text, the status text and the refresh flags. A saved
		// pendingTrackItem marks a fetch that was under way.
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(BAD_HTML_KEY);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString(STATUS_KEY);
			if (statusText != null) {
				setStatusText(statusText);
			}
			showProgressOnRefresh = savedInstanceState.getBoolean(SHOW_REFRESH_PROGRESS_KEY);
			refreshActionNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
			playlistExpandable = savedInstanceState.getBoolean(EXPANDED_KEY);
		}

		autoPlayOnConnect = false;
		// If the manager is already loading or expanding, no new request is sent; on a fresh start
		// the flags are still computed. Progress is shown only while it is expanding.
		if (Audio195050_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				refreshActionNeeded = playlistExpandable = Playlist.isExpandable(Audio195050.this,
						R.array.Audio195050_track_types, R.array.Audio195050_track_files);
			}
			if (Audio195050_PlaylistManager.isExpanding(this)) {
				// Audio195050_PlaylistManager is working.
				showRefreshProgress();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(Audio195050.this,
					R.array.Audio195050_track_types, R.array.Audio195050_track_files);

			if (playlistExpandable) {
				refreshActionNeeded = true;
				// A max age of 0 is passed when track info was showing or being fetched before
				// recreation; otherwise the manager's default is used.
				loadPlaylist(showingTrackInfo
						|| gettingTrackInfo
						? 0L
						: Audio195050_PlaylistManager.DEFAULT_MAX_AGE);
			} else {
				// A non-expandable list is built directly from the four resource arrays, with the
				// same playlist id that expandPlaylist uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio195050.this);
				expander.playlistId = "Audio195050/playlist_668401_617121_195050";
				expander = expander.loadTracks(Audio195050.this,
						R.array.Audio195050_track_files,
						R.array.Audio195050_track_titles,
						R.array.Audio195050_track_descriptions,
						R.array.Audio195050_track_types);
				expander.orderType = Playlist.OrderType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAds(this, findViewById(R.id.contentAdLayout));

		// Stores the rotation that onPause compares against.
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 shows track info. Its view is kept in trackInfoView so onPrepareDialog and
	 * onSaveInstanceState can reach its fields. Dialog 3 is the indeterminate fetch progress;
	 * cancelling it aborts the running task and removes the dialog, so the next fetch builds a
	 * fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(Audio195050.this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio195050.this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final android.content.DialogInterface dialog, int which) {
								// Either way of closing clears showingTrackInfo, so the dialog is
								// not refilled or saved as open afterwards.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final android.content.DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final android.content.DialogInterface dialog) {
						// Acts only while a task exists; once results have arrived the task field
						// is already null.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);
		// The share action is forced into the toolbar with its icon; when sharing is off it is
		// removed.
		if (showShareAction) {
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null) {
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null) {
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and any progress requested before
		// the menu existed is applied now.
		if (refreshActionNeeded) {
			// Keep a reference to the refresh menu item so that we can re-init it.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressOnRefresh) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Stop the audio service if it is running and we aren't just changing orientation.
		if (audioService != null) {
			if (! activityRetained && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Cleared so callbacks arriving after destruction skip the service.
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Prefers the service's now-playing text, ignoring the no_track string, and appends
			// the URI for web links. Without a current service track, it describes the playlist's
			// current row. An empty result falls back to the app name.
			case R.id.share: {
				String name = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String streamItemTitle = audioService.getNowPlayingText();
					if (streamItemTitle != null
							&& streamItemTitle.length() > 0
							&& ! streamItemTitle.equals(getString(R.string.no_track))) {
						name = getString(R.string.listening_to, streamItemTitle);
					}
					AudioItem currentOnDemandItem = audioService.getCurrentItem();
					if (currentOnDemandItem != null && currentOnDemandItem.isWebLink()) {
						if (name.length() > 0) {
							name += " ";
						}
						name += currentOnDemandItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem =
							playlist.getCurrentItem();
					name = describeItem(playlistItem);
				}
				if (name.length() == 0) {
					name = getString(R.string.listening_to,
							AppInfo.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, name);
				startActivity(intent);
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.refresh: {
				// Saves the scroll position first, because the expanded list replaces the
				// adapter's data.
				saveListIndex();
				expandPlaylist();
				break;
			}
			// The shuffle items are left unhandled and passed to the superclass.
			case R.id.shuffle_mode_on: {
				ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				// Repeat choices need a playlist; without one the item goes to the superclass. No
				// toast is shown on this path.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		if ( ! handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop the audio service if it is playing and we aren't rotating the device.
		if (audioService != null) {
			if (audioService.isPlaying()) {
				// Check the orientation change.
				Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
				if (display != null) {
					int rotation = display.getRotation();
					if (displayRotation == rotation) {
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
			}
		}

		// The scroll position is saved for refreshList to restore.
		saveListIndex();

		// Reset so a later onDestroy without retention stops playback.
		activityRetained = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each section (artist, album, year, stream, description) shows its heading, divider and
		// text only when its text is non-empty; otherwise all three are GONE. The title falls back
		// to track_has_no_title.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView =
						trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				textView =
						trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				textView =
						trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView =
						trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				textView =
						trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				textView =
						trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll is applied after layout through post, because
							// scrolling before layout has no effect.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			if (pendingTrackItem != null) {
				final AudioItem item = pendingTrackItem;
				// For live streams, a URI not recorded in lastBadHtml starts MetadataLoadTask;
				// otherwise info is shown at once with empty metadata. A status of -1 or -3
				// records the URL so the next request skips the fetch.
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						MetadataLoadTask loadTask = new MetadataLoadTask(
								new MetadataLoadTask.Callback() {
									@Override
									public final void onMetadataLoaded(TrackMetadata metadata) {
										showTrackInfo(item, metadata);
									}
									@Override
									public final void onStatus(String url, int status) {
										switch (status) {
											case -3:
											case -1: {
												lastBadHtml = url;
												break;
											}
											default: {
												break;
											}
										}
									}
								});
						trackInfoTask = loadTask;
						loadTask.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackItem = item;
					// Files and remote tracks share this callback. It closes the progress dialog,
					// copies artist, album and year from the tags (empty when there are none), and
					// opens the info dialog.
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackTags trackTags) {
							removeDialog(3);
							pendingTrackItem = null;
							trackInfoTitle = item.title;
							if (trackTags != null) {
								trackInfoArtist = trackTags.artist;
								trackInfoAlbum = trackTags.album;
								trackInfoYear = trackTags.year;
							} else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					if (item.isAssetFile()) {
						AssetTrackInfoTask infoTask = new AssetTrackInfoTask(callback);
						trackInfoTask = infoTask;
						try {
							// The URI must include the path to its asset folder.
							String uri = item.uri;
							// The asset path is prefixed with the playlist's audio folder when one
							// is set; for example, folder "sounds" and URI "boo.mp3" give
							// "sounds/boo.mp3".
							String path = playlist.audioFolder;
							if (path != null && ! "".equals(path)) {
								uri = path + "/" + uri;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(uri);
							infoTask.execute(descriptor);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										pendingTrackItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Get metadata from the URI.
						RemoteTrackInfoTask infoTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			} else {
				// With no pending item, the progress dialog is closed and a toast reports that
				// info could not be fetched.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Audio195050.this,
									R.string.unable_to_get_track_info,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the repeat submenu entry that matches the stored mode; OFF is used when no case
	 * applies.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF: {
						itemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = subMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		// Request codes 1 to 3 are the sound types from checkStoragePermissionThenSet. An empty
		// grantResults array, which happens when the request is interrupted, sets nothing. The
		// pending step is cleared for every request code, including those passed to the
		// superclass.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundType(pendingPermissionIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundType(pendingPermissionIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundType(pendingPermissionIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists refresh here. EXPANDED status re-expands, and SAVED status reloads
		// with the default max age.
		if (playlistExpandable) {
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio195050_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(Audio195050_PlaylistManager.DEFAULT_MAX_AGE);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Refreshed on each start, before the service is bound.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds SoundboardService with player type 1 unless a bind is active or already requested;
		// the connection arrives later in audioServiceConnection.
		if ( ! serviceBound && ! serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent(
					"com.ellelor.minionfunnyringtones.soundboard.action.START", null,
					Audio195050.this,
					SoundboardService.class);
			intent.putExtra("com.ellelor.minionfunnyringtones.extra.PLAYER_TYPE",
					1);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start; onStop unregisters it and nulls the field so
		// the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter =
					new IntentFilter("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ellelor.minionfunnyringtones.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ellelor.minionfunnyringtones.Audio195050.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is still expanding it, in which case the expansion
		// handles its own result.
		if (playlistExpandable) {
			if ( ! Audio195050_PlaylistManager.isExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still waiting for its connection is undone too.
		if (serviceBound || serviceStartRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// View references are dropped; they are looked up again lazily after restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no toolbar color was provided, and the previous color is kept.
		if (color != -1) {
			this.toolbarColor = color;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called for a configuration change before onDestroy, so the flag tells onDestroy not to
		// stop playback.
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
			// Leaving through the home button or a similar user action stops playback unless a
			// configuration change is in progress.
			if (! activityRetained && audioService.isPlaying()) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only when non-null, so getParcelable in onCreate returns null when no fetch was
		// running.
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
		}
		outState.putString(BAD_HTML_KEY, lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read live from the open dialog's scroll view; when the dialog is closed,
		// no scroll value is written.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean(SHOW_REFRESH_PROGRESS_KEY, showProgressOnRefresh);
		outState.putBoolean(REFRESH_NEEDED_KEY, refreshActionNeeded);
		outState.putBoolean(EXPANDED_KEY, playlistExpandable);
		outState.putString(STATUS_KEY, statusText);
	}
}
