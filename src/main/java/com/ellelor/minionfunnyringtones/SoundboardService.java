/*
 * The service keeps one MediaPlayer for a Playlist that must first be handed in through
 * setPlaylist; until then PLAY does nothing. onStartCommand routes each action to play, pause,
 * stop or move, and the MediaPlayer callbacks onPrepared, onCompletion and onError drive the rest.
 * play either resumes the paused player or releases it and prepares a new one asynchronously. The
 * fields state, currentItem and currentIndex are shared by all these paths. After each state
 * change setState broadcasts the state, the current item and the position, so clients learn every
 * result from broadcasts.
 */
package com.ellelor.minionfunnyringtones;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * The soundboards' player: one MediaPlayer playing the playlist item named by the TRACK_INDEX
 * extra of a PLAY intent, from the app's assets (under Playlist.audioFolder) or from a URL.
 * Bound with action soundboard.action.START; started with its own play/pause/stop/previous/next
 * actions. Every change is broadcast to the soundboards.
 */
public class SoundboardService extends AudioService
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private static final String ACTION = "com.ellelor.minionfunnyringtones.soundboard.action.";
  private static final String EXTRA = "com.ellelor.minionfunnyringtones.extra.";

  private Playlist playlist;
  private AudioItem currentItem;
  /** Index of currentItem in playlist; -1 when none. */
  private int currentIndex = -1;
  private MediaPlayer player;
  private State state = State.Stopped;
  /**
   * Read only by onCompletion: when the repeat mode is neither ONE_TRACK nor ALL_TRACKS, true lets
   * a finished sound go on to the next item.
   */
  private boolean continuousPlay = true;

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<SoundboardService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent != null ? intent.getAction() : null;
    if (action != null) {
      playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
      if (action.equals(getPlayAction())) {
        // A missing TRACK_INDEX gives -1, which play treats as invalid.
        play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
      } else if (action.equals(getPauseAction())) {
        // Pause acts only while Playing, so a pause sent during Preparing is ignored and the sound
        // still starts once prepared.
        if (state == State.Playing) {
          player.pause();
          setState(State.Paused);
        }
      } else if (action.equals(getStopAction())) {
        stop();
      } else if (action.equals(getPreviousAction())) {
        move(false);
      } else if (action.equals(getNextAction())) {
        move(true);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    super.onDestroy();
  }

  /** Resumes when the index names the paused sound, otherwise loads and plays that item. */
  private void play(int index) {
    if (playlist == null || playlist.size() == 0) {
      return;
    }
    // Example: with 5 items, an index of 7 or -1 falls back to the paused item's index when
    // Paused, otherwise to 0.
    if (!playlist.isValidIndex(index)) {
      index = state == State.Paused ? currentIndex : 0;
    }
    // Resumes only when the chosen index names the paused item; any other index releases the
    // paused player and starts the new item from the beginning.
    if (state == State.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
      player.start();
      setState(State.Playing);
      return;
    }
    releasePlayer();
    // The playlist's cursor and currentIndex are set to the same index, so move and onCompletion
    // both start from the item now playing.
    playlist.setCurrentIndex(index);
    currentIndex = index;
    currentItem = playlist.getItem(index);
    broadcast("TRACK_CHANGED");
    broadcast("NOW_PLAYING_TEXT_CHANGED");
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (currentItem.isAssetFile()) {
        String folder = playlist.audioFolder;
        // Asset path as in SetRingtoneService: folder + "/" + uri, or the uri alone for an empty
        // folder. openFd only works on assets stored uncompressed; otherwise it throws and the
        // catch below reports the error.
        AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? currentItem.uri : folder + "/" + currentItem.uri);
        // The offset and length pick the asset's bytes out of the file the descriptor opens; the
        // descriptor can be closed once setDataSource returns.
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      } else {
        player.setDataSource(currentItem.uri);
      }
      // prepareAsync returns at once; onPrepared starts playback later, and until then the state
      // is Preparing.
      player.prepareAsync();
      setState(State.Preparing);
    } catch (Exception e) {
      // Any setup failure goes to fail; currentItem is already the new item, so the error text
      // names it.
      fail(e.getMessage());
    }
  }

  private void stop() {
    releasePlayer();
    setState(State.Stopped);
    stopSelf();
  }

  /** Previous/next move the playlist's cursor; the new item plays if a sound was playing. */
  private void move(boolean forward) {
    if (playlist == null) {
      return;
    }
    boolean wasPlaying = isPlaying();
    if (forward) {
      // Wraps at either end: next from the last item gives 0, previous from the first item gives
      // the last.
      playlist.next(Playlist.AdvanceType.MANUAL);
    } else {
      playlist.previous();
    }
    if (wasPlaying) {
      play(playlist.getCurrentIndex());
    } else {
      releasePlayer();
      setState(State.Stopped);
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void fail(String detail) {
    releasePlayer();
    setState(State.Error);
    Intent intent = new Intent("com.ellelor.minionfunnyringtones.broadcast.ERROR");
    intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.error_playing_track, getNowPlayingText(), detail));
    send(intent);
  }

  /**
   * Each change sends STATE_CHANGED with the state name, player type and current item, then
   * POSITION_CHANGED with the seek position raised to 0, because getSeekPosition gives -1 outside
   * Playing and Paused.
   */
  private void setState(State newState) {
    state = newState;
    Intent intent = new Intent("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED");
    intent.putExtra(EXTRA + "STATE", state.name());
    intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
    intent.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
    send(intent);
    intent = new Intent("com.ellelor.minionfunnyringtones.broadcast.POSITION_CHANGED");
    intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(getSeekPosition(), 0));
    send(intent);
  }

  private void broadcast(String name) {
    send(new Intent("com.ellelor.minionfunnyringtones.broadcast." + name));
  }

  private void send(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.setPackage(getPackageName());
    sendBroadcast(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
    setState(State.Playing);
  }

  /** ONE_TRACK replays, ALL_TRACKS goes on and wraps; otherwise only continuous play runs on. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // Example with 4 items and currentIndex 3: ALL_TRACKS plays item 0; OFF with continuous play
    // stops, since index 4 is not valid.
    Playlist.RepeatMode repeatMode = getRepeatMode();
    if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
      // Restarts the same, already prepared player, which plays the sound again from the start.
      mp.start();
      setState(State.Playing);
    } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
      play((currentIndex + 1) % playlist.size());
    } else if (continuousPlay && playlist.isValidIndex(currentIndex + 1)) {
      play(currentIndex + 1);
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    fail("MediaPlayer error " + what + "/" + extra);
    // Returning true marks the error as handled, so MediaPlayer does not go on to call
    // onCompletion.
    return true;
  }

  @Override
  public Playlist getPlaylist() {
    return playlist;
  }

  @Override
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  @Override
  public void setContinuousPlay(boolean continuousPlay) {
    this.continuousPlay = continuousPlay;
  }

  @Override
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  @Override
  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  @Override
  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  @Override
  public String getStopAction() {
    return ACTION + "STOP";
  }

  @Override
  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  @Override
  public String getNextAction() {
    return ACTION + "NEXT";
  }

  /** A sound that is still loading counts as playing, so leaving the screen stops it too. */
  @Override
  public boolean isPlaying() {
    return state == State.Playing || state == State.Preparing;
  }

  @Override
  public boolean isPaused() {
    return state == State.Paused;
  }

  @Override
  public boolean isStopped() {
    return state == State.Stopped || state == State.Error;
  }

  @Override
  public boolean isStreaming() {
    return currentItem != null && currentItem.trackType == TrackType.STREAM;
  }

  @Override
  public int getSeekPosition() {
    return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
  }

  @Override
  public int getPlaybackPosition() {
    return Math.max(getSeekPosition(), 0);
  }

  @Override
  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  @Override
  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  @Override
  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  @Override
  public boolean hasCurrentTrack() {
    return currentItem != null;
  }

  @Override
  public String getNowPlayingText() {
    return currentItem != null ? currentItem.title : getString(R.string.no_track);
  }

  @Override
  public void skipCurrentTrack() {
    // Drops the sound and clears currentItem and currentIndex; the playlist's own cursor is left
    // where it was.
    releasePlayer();
    currentItem = null;
    currentIndex = -1;
    setState(State.Stopped);
    broadcast("TRACK_CHANGED");
    broadcast("NOW_PLAYING_TEXT_CHANGED");
  }
}
