/*
 * Plays the soundboard's rows through SoundboardService while driving only the activity's views.
 * Robolectric's media player and main looper clock supply the time. openBoard fetches the service
 * from host, opens the board and counts adapter onChanged calls so a test can tell when the list
 * redrew. After every tap, idle advances the main looper, delivers the services the activity
 * started and idles again so their replies reach the board.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardPlaybackTest {
  private Host host;
  private SoundboardService service;
  private ActivityController<Audio195048> controller;
  private Audio195048 board;
  /**
   * Counts full refreshes of the row list's adapter.
   */
  private int redraws;

  @Before
  public void openBoard() throws Exception {
    host = new Host();
    service = (SoundboardService) host.service(SoundboardService.class.getName());
    controller = Robolectric.buildActivity(Audio195048.class).setup();
    board = controller.get();
    idle(0);
    RecyclerView recycler = board.findViewById(R.id.recycler);
    recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override public void onChanged() {
        redraws++;
      }
    });
  }

  private void idle(long millis) throws Exception {
    // Advancing the looper clock by millis also moves simulated playback forward, which the seek
    // checks rely on.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    host.deliverStartedServices();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void tapRow(int row) throws Exception {
    RecyclerView recycler = board.findViewById(R.id.recycler);
    recycler.getChildAt(row).performClick();
    idle(0);
  }

  private void tap(int id) throws Exception {
    board.findViewById(id).performClick();
    idle(0);
  }

  @Test
  public void tappingARowPlaysThatSound() throws Exception {
    // Before any tap the service reports No track.
    assertEquals("No track", service.getNowPlayingText());
    tapRow(1);
    assertTrue(service.isPlaying());
    assertEquals("Giggle", service.getNowPlayingText());
    assertEquals(1, service.getPlaylist().getCurrentIndex());
    assertTrue("the row list heard STATE_CHANGED", redraws > 0);
    // 400 ms of looper time moves the seek position at least that far.
    idle(400);
    assertTrue(service.getSeekPosition() >= 400);
  }

  @Test
  public void completionFollowsTheRepeatMode() throws Exception {
    tapRow(0);
    // With repeat OFF, a second of looper time lets Boing end; the service stops and reports seek
    // position -1.
    idle(1000);
    assertTrue("OFF stops", service.isStopped());
    assertEquals(-1, service.getSeekPosition());

    // Each tap on the repeat indicator moves to the next mode: OFF to ONE_TRACK here, then
    // ALL_TRACKS below.
    tap(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    tapRow(0);
    idle(1000);
    assertTrue("ONE_TRACK plays again", service.isPlaying());
    assertEquals("Boing", service.getNowPlayingText());
    assertTrue("from the start", service.getSeekPosition() < 100);

    tap(R.id.indicator_repeat);
    // With ALL_TRACKS, finishing row 2 continues at row 0, Boing.
    tapRow(2);
    idle(1000);
    assertTrue("ALL_TRACKS wraps to the first", service.isPlaying());
    assertEquals("Boing", service.getNowPlayingText());
  }

  @Test
  public void pauseThenPlayResumes() throws Exception {
    tapRow(2);
    idle(300);
    tap(R.id.pause);
    assertTrue(service.isPaused());
    int pausedAt = service.getSeekPosition();
    assertTrue(pausedAt >= 300);
    // While paused, half a second of looper time leaves the position unchanged.
    idle(500);
    assertEquals(pausedAt, service.getSeekPosition());
    tap(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals("Whistle", service.getNowPlayingText());
    assertTrue("resumed, not restarted", service.getSeekPosition() >= pausedAt);
  }

  @Test
  public void prevAndNextOnlyMoveThisListWhenTheServicePlaysAnother() throws Exception {
    Playlist own = service.getPlaylist();
    // The board's own list sits at row 1 while the service switches to a playlist built from the
    // Audio195050 arrays and plays its index 2.
    own.setCurrentIndex(1);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(board);
    expander.playlistId = "other";
    Playlist other = expander.loadTracks(board, R.array.Audio195050_track_files, R.array.Audio195050_track_titles,
        R.array.Audio195050_track_descriptions, R.array.Audio195050_track_types).build();
    service.setPlaylist(other);
    service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.ellelor.minionfunnyringtones.extra.TRACK_INDEX", 2), 0, 1);
    idle(0);
    tap(R.id.next);
    // next moves only the board's list, from 1 to 2, and two prev taps take it to 0. The service
    // keeps the other playlist at index 2 and goes on playing High Ring.
    assertEquals(2, own.getCurrentIndex());
    tap(R.id.prev);
    tap(R.id.prev);
    assertEquals(0, own.getCurrentIndex());
    assertSame(other, service.getPlaylist());
    assertEquals(2, other.getCurrentIndex());
    assertTrue(service.isPlaying());
    assertEquals("High Ring", service.getNowPlayingText());
  }

  @Test
  public void anUnplayableSoundShowsTheErrorInTheTitle() throws Exception {
    // A provider returning null gives the shadow player no media info for any source, so starting
    // row 0 fails.
    ShadowMediaPlayer.setMediaInfoProvider(source -> null);
    tapRow(0);
    assertTrue(service.isStopped());
    String shown = ((TextView) board.findViewById(R.id.track_title)).getText().toString();
    assertTrue(shown, shown.startsWith("Cannot play Boing: "));
  }

  @Test
  public void leavingTheScreenStopsPlayback() throws Exception {
    tapRow(0);
    // Pausing the activity, as when leaving the screen, stops playback.
    controller.pause();
    idle(0);
    assertTrue(service.isStopped());
  }

  @Test
  public void aRotationKeepsPlaying() throws Exception {
    tapRow(0);
    shadowOf(board.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
    // Recreating after a rotation must not stop the sound.
    controller.recreate();
    idle(0);
    assertTrue(service.isPlaying());
  }
}
