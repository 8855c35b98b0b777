/*
 * Runs Audio195048_PlaylistManager's intent handler directly and reads the outcome back from the
 * broadcasts the application recorded. The handler runs on the test thread, or on a separate
 * thread when it must be cancelled midway. The manager reads its track arrays from the files field
 * on every getResources call, so reassigning files before an expansion changes what it expands.
 * Each intent built here first resets the shared current playlist, so the later checks see only
 * what the handled action left there.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio195048_PlaylistManager driven by its intents; its string-arrays are all {@code files}. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String P = "com.ellelor.minionfunnyringtones.Audio195048.PlaylistManager.";
  private static final String X = "com.ellelor.minionfunnyringtones.PlaylistManager.extra.";
  private final Application app = RuntimeEnvironment.getApplication();
  private String[] files = {"a.wav", "b.wav"};
  private final Audio195048_PlaylistManager manager = ServiceController.of(new Audio195048_PlaylistManager() {
    @Override
    public Resources getResources() {
      return PlaylistTest.arrays(app, files).getResources();
    }
  }, null).create().get();

  /** The last broadcast as "NAME STATUS". */
  private String handle(Intent intent) {
    manager.onHandleIntent(intent);
    // The action is P followed by "broadcast." (10 characters) and a name, so P +
    // "broadcast.PLAYLIST_LOADED" gives "PLAYLIST_LOADED". A broadcast without a STATUS extra
    // reads as "null" through string concatenation.
    return last(1).getAction().substring(P.length() + 10) + " " + last(1).getStringExtra(X + "STATUS");
  }

  /**
   * n counts back from the newest broadcast: 1 is the last one, 2 the one before it.
   */
  private Intent last(int n) {
    List<Intent> sent = shadowOf(app).getBroadcastIntents();
    return sent.get(sent.size() - n);
  }

  private static Intent intent(String action, String fileName) {
    Audio195048_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("pl", "T").build());
    return new Intent(P + "action." + action).putExtra(X + "FILENAME", fileName);
  }

  @Test
  public void loadGivesLoadedOrTellsWhyNot() throws Exception {
    Playlist saved = new Playlist.PlaylistExpander("pl", "T").expand(files, files, files, files).build();
    new Playlist.PlaylistLoader(saved).save(app, "p.json");
    assertEquals("PLAYLIST_LOADED null", handle(intent("LOAD", "p.json")));
    assertTrue(Audio195048_PlaylistManager.getCurrentPlaylist().isEqualTo(saved));
    // Ages the saved file by two days, which the manager answers with STALE instead of loading it.
    app.getFileStreamPath("p.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
    assertEquals("PLAYLIST_NOT_LOADED STALE", handle(intent("LOAD", "p.json")));
    assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(intent("LOAD", "none.json")));
  }

  @Test
  public void expandThenSave() throws Exception {
    assertEquals("PLAYLIST_SAVED null", handle(intent("EXPAND", "e.json").putExtra(X + "SAVE_AFTER_EXPANDING", true)));
    // Saving after expanding sends two broadcasts, and the expansion broadcast comes just before
    // the save one.
    assertEquals(P + "broadcast.PLAYLIST_EXPANDED", last(2).getAction());
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "e.json");
    // Two entries because files still holds a.wav and b.wav.
    assertEquals(2, Audio195048_PlaylistManager.getCurrentPlaylist().size());
    assertTrue(loader.getPlaylist(app).isEqualTo(Audio195048_PlaylistManager.getCurrentPlaylist()));
  }

  @Test
  public void cancelDuringExpansion() throws Exception {
    CountDownLatch asked = new CountDownLatch(1);
    CountDownLatch hold = new CountDownLatch(1);
    HttpServer server = PlaylistTest.serve(asked, hold, "/slow.m3u", "x.mp3\n");
    files = new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/slow.m3u"};
    Intent expand = intent("EXPAND", "");
    // The handler runs on its own thread because the server holds the playlist response until hold
    // is released, which would otherwise block the test thread.
    Thread worker = new Thread(() -> manager.onHandleIntent(expand));
    worker.start();
    try {
      // Waiting for the request makes the CANCEL arrive while expansion is under way, not before
      // or after it.
      assertTrue(asked.await(5, TimeUnit.SECONDS));
      manager.onStartCommand(new Intent(P + "action.CANCEL"), 0, 1);
      worker.join(5000);
      assertFalse(worker.isAlive());
    } finally {
      // Releasing hold in finally lets the server's handler return even when an assertion above
      // fails.
      hold.countDown();
      server.stop(0);
    }
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio195048_PlaylistManager.getStoredStatus(manager));
  }
}
