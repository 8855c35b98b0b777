/*
 * Abstract base for interstitial ad helpers. It runs a caller's action once, at the moment the
 * subclass's getState() picks: before showing, after showing, on close, or on close or error.
 * Whenever the action runs, AdManager.onInterstitialFinished() is reported at that same point. A
 * separate static part keeps one broadcast receiver that records the audio item carried by a
 * Paused state broadcast.
 */
package com.ellelor.minionfunnyringtones;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
  public static class AudioServiceReceiver extends BroadcastReceiver{
    /**
     * The state extra must name an AudioService.State constant, because valueOf throws on null or
     * on any other name.
     */
    @Override public void onReceive(Context context, Intent intent) {
      if (intent != null) {
        if ("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED".equals(intent.getAction())) {
          String state = intent.getStringExtra("com.ellelor.minionfunnyringtones.extra.STATE");
          switch (AudioService.State.valueOf(state)) {
            case Paused:
              // Only the first Paused broadcast after the flag is set stores the item, because
              // clearing the flag stops later pauses from overwriting it.
              if (awaitingCurrentItem) {
                currentItem = intent.getParcelableExtra("com.ellelor.minionfunnyringtones.extra.CURRENT_ITEM");
                awaitingCurrentItem = false;
              }
              break;

            default:
          }
        }
      }
    }
  }
  
  /**
   * A null field means no receiver is registered, so repeated register calls add it only once.
   */
  private static AudioServiceReceiver audioStateReceiver;
  static void registerAudioReceiver(Context context) {
    if (audioStateReceiver == null) {
      IntentFilter audioStateFilter = new IntentFilter("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED");
      audioStateFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioStateReceiver = new AudioServiceReceiver();
      context.registerReceiver(audioStateReceiver, audioStateFilter);
    }
  }
  
  static void unregisterAudioReceiver(Context context) {
    if (audioStateReceiver != null) {
      try {
        context.unregisterReceiver(audioStateReceiver);
      }
      catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      audioStateReceiver = null;
    }
  }
  
  /**
   * Set by showInterstitial and cleared after it runs, so it runs at most once.
   */
  private Runnable pendingAction;
  
  private void runPendingAction() {
    if (pendingAction != null) {
      pendingAction.run();
      pendingAction = null;
    }
  }
  
  protected abstract boolean show(Activity activity);
  
  protected abstract boolean isLoaded();
  
  protected abstract int getState();
  
  protected abstract boolean prepare(Activity activity);
  
  protected void onPrepared(Activity activity) {}
  
  /** Shows the interstitial; the runnable runs at the point given by getState(). */
  public final boolean showInterstitial(Activity activity, Runnable runnable) {
    pendingAction = runnable;
    // With BEFORE_SHOW the action runs and the finish is reported before show is attempted.
    if (getState() == ActionTiming.BEFORE_SHOW) {
      runPendingAction();
      AdManager.onInterstitialFinished();
    }
    boolean loadedAndShown = show(activity);
    // A false result from show runs the action now, whatever the timing. AFTER_SHOW runs it here
    // once show returns.
    if (!loadedAndShown || getState() == ActionTiming.AFTER_SHOW) {
      runPendingAction();
      AdManager.onInterstitialFinished();
    }
    return loadedAndShown;
  }
  
  boolean adsEnabled = true;
  
  /**
   * The finish is reported on close for every timing, but the action runs only for the two
   * ON_CLOSE timings.
   */
  protected final void onAdDismissed() {
    if (getState() == ActionTiming.ON_CLOSE || getState() == ActionTiming.ON_CLOSE_OR_ERROR) {
      runPendingAction();
    }
    AdManager.onInterstitialFinished();
  }
  
  protected final void onAdError() {
    if (getState() == ActionTiming.ON_CLOSE_OR_ERROR) {
      runPendingAction();
    }
    AdManager.onInterstitialFinished();
  }
  
  /**
   * When this flag is true, the receiver stores the next Paused broadcast's item in currentItem.
   */
  static boolean awaitingCurrentItem;
  static Context appContext;
  static boolean stateListening;
  static AudioItem currentItem;
}
