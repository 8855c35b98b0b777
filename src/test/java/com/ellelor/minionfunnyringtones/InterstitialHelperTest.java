/*
 * Drives InterstitialHelperBase through Helper, whose ad is always loaded and prepared, whose
 * show() logs "show" and returns a chosen result, and whose state is a chosen ActionTiming; the
 * shared log then shows whether the pending action ran before, after or not at all relative to the
 * ad. The second part checks the static audio receiver: how many instances are registered and
 * which broadcast item it keeps. Because the receiver, awaitingCurrentItem and currentItem are
 * static, reset() clears them before every test.
 */
package com.ellelor.minionfunnyringtones;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> log = new ArrayList<>();

  /**
   * Inner, not static, so its overrides write into the enclosing test's log.
   */
  private class Helper extends InterstitialHelperBase {
    final int timing;
    final boolean shows;
    Helper(int timing, boolean shows) { this.timing = timing; this.shows = shows; }
    @Override protected boolean show(Activity a) { log.add("show"); return shows; }
    @Override protected boolean isLoaded() { return true; }
    @Override protected int getState() { return timing; }
    @Override protected boolean prepare(Activity a) { return true; }
  }

  private Helper shown(int timing, boolean shows) {
    log.clear();
    Helper h = new Helper(timing, shows);
    // The activity is null, which the Helper overrides ignore; showInterstitial is expected to
    // return the same result show() gave.
    assertEquals(shows, h.showInterstitial(null, () -> log.add("action")));
    return h;
  }

  /**
   * Unregistering first keeps a receiver left by an earlier test from counting in this one.
   */
  @Before public void reset() {
    InterstitialHelperBase.unregisterAudioReceiver(app);
    InterstitialHelperBase.awaitingCurrentItem = false;
    InterstitialHelperBase.currentItem = null;
  }

  @Test public void showTimings() {
    // BEFORE_SHOW runs the action before the ad is shown; AFTER_SHOW runs it right after.
    shown(ActionTiming.BEFORE_SHOW, true).onAdDismissed();
    assertEquals(asList("action", "show"), log);
    shown(ActionTiming.AFTER_SHOW, true).onAdDismissed();
    assertEquals(asList("show", "action"), log);
  }

  @Test public void onCloseRunsOnDismissalOnly() {
    Helper h = shown(ActionTiming.ON_CLOSE, true);
    // Under ON_CLOSE an error does not run the action, and a second dismissal does not run it
    // again.
    h.onAdError();
    assertEquals(asList("show"), log);
    h.onAdDismissed();
    h.onAdDismissed();
    assertEquals(asList("show", "action"), log);
  }

  @Test public void onCloseOrErrorRunsOnEitherOnce() {
    Helper h = shown(ActionTiming.ON_CLOSE_OR_ERROR, true);
    assertEquals(asList("show"), log);
    h.onAdError();
    h.onAdDismissed();
    assertEquals(asList("show", "action"), log);
    // A new helper after a completed one still runs its action exactly once.
    shown(ActionTiming.ON_CLOSE_OR_ERROR, true).onAdDismissed();
    assertEquals(asList("show", "action"), log);
  }

  @Test public void failedShowRunsActionOnceWhateverTiming() {
    // The loop assumes the ActionTiming values are consecutive ints from BEFORE_SHOW to
    // ON_CLOSE_OR_ERROR. When show() fails the action runs exactly once whatever follows; only
    // BEFORE_SHOW has it run before the show attempt.
    for (int timing = ActionTiming.BEFORE_SHOW; timing <= ActionTiming.ON_CLOSE_OR_ERROR; timing++) {
      Helper h = shown(timing, false);
      h.onAdError();
      h.onAdDismissed();
      assertEquals(timing == ActionTiming.BEFORE_SHOW ? asList("action", "show") : asList("show", "action"), log);
    }
  }

  /**
   * Counts only registered receivers of the helper's own AudioServiceReceiver type.
   */
  private long receivers() {
    return shadowOf(app).getRegisteredReceivers().stream()
        .filter(w -> w.broadcastReceiver instanceof InterstitialHelperBase.AudioServiceReceiver).count();
  }

  private void broadcast(AudioService.State state, String title) {
    AudioItem item = new AudioItem();
    item.title = title;
    // The state travels as the enum's name string, alongside an AudioItem whose title identifies
    // which broadcast was stored.
    app.sendBroadcast(new Intent("com.ellelor.minionfunnyringtones.broadcast.STATE_CHANGED")
        .putExtra("com.ellelor.minionfunnyringtones.extra.STATE", state.name())
        .putExtra("com.ellelor.minionfunnyringtones.extra.CURRENT_ITEM", item));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void oneReceiverStoresFirstPausedItemWhileAwaiting() {
    InterstitialHelperBase.registerAudioReceiver(app);
    // Registering twice must still leave exactly one receiver.
    InterstitialHelperBase.registerAudioReceiver(app);
    assertEquals(1, receivers());
    // While not awaiting, even a Paused broadcast is ignored; once awaiting, Playing is ignored
    // and only Paused is stored.
    broadcast(AudioService.State.Paused, "ignored");
    assertNull(InterstitialHelperBase.currentItem);
    InterstitialHelperBase.awaitingCurrentItem = true;
    broadcast(AudioService.State.Playing, "playing");
    assertNull(InterstitialHelperBase.currentItem);
    broadcast(AudioService.State.Paused, "first");
    // The first Paused item clears awaitingCurrentItem, so this second one does not replace it.
    broadcast(AudioService.State.Paused, "second");
    assertEquals("first", InterstitialHelperBase.currentItem.title);
    assertFalse(InterstitialHelperBase.awaitingCurrentItem);
    InterstitialHelperBase.unregisterAudioReceiver(app);
    assertEquals(0, receivers());
    // Once unregistered nothing updates currentItem, even while awaiting.
    InterstitialHelperBase.awaitingCurrentItem = true;
    broadcast(AudioService.State.Paused, "after");
    assertEquals("first", InterstitialHelperBase.currentItem.title);
  }
}
