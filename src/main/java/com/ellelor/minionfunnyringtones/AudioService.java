package com.ellelor.minionfunnyringtones;

import android.app.Service;

/**
 * A player service as the soundboards see it. Callers start it with the intent actions it names
 * (getPlayAction and the others) and read its state through these getters; it reports changes in
 * broadcasts "com.ellelor.minionfunnyringtones.broadcast.*" (category DEFAULT).
 */
public abstract class AudioService extends Service {

  /** The names travel in the STATE extra of STATE_CHANGED. */
  public enum State { Stopped, Preparing, Playing, Paused, Error }

  /** Echoed in the PLAYER_TYPE extra of STATE_CHANGED; the soundboards set 1. */
  public int playerType;

  public abstract Playlist getPlaylist();

  public abstract void setPlaylist(Playlist playlist);

  /** False: a sound that ends does not run on to the next one (repeat modes still apply). */
  public abstract void setContinuousPlay(boolean continuousPlay);

  public abstract AudioItem getCurrentItem();

  public abstract String getPlayAction();

  public abstract String getPauseAction();

  public abstract String getStopAction();

  public abstract String getPreviousAction();

  public abstract String getNextAction();

  public abstract boolean isPlaying();

  public abstract boolean isPaused();

  public abstract boolean isStopped();

  public abstract boolean isStreaming();

  /** Position in ms, -1 when no sound is playing or paused. */
  public abstract int getSeekPosition();

  public abstract int getPlaybackPosition();

  public abstract Playlist.RepeatMode getRepeatMode();

  public abstract void setRepeatMode(Playlist.RepeatMode repeatMode);

  public abstract Playlist.ShuffleMode getShuffleMode();

  public abstract boolean hasCurrentTrack();

  public abstract String getNowPlayingText();

  /** Stops the current sound, releases its player and forgets the item. */
  public abstract void skipCurrentTrack();
}
