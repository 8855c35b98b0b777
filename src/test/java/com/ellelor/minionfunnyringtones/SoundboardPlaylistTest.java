/*
 * Opens a Board whose track arrays come from ARRAYS. Its only row is a playlist URL on a loopback
 * server that holds its reply until hold is released. The test then runs the
 * Audio195048_PlaylistManager intents the board starts, one at a time. start hands the next
 * manager intent to the manager and passes other started intents to host; finish waits on handled,
 * released after each handled intent, and idles the main looper so the board sees the broadcasts.
 * The tests check the refresh spinner, the row titles and the stored status when the saved
 * playlist file is missing and when it is fresh.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.Window;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Audio195048 whose track arrays hold one playlist entry, an M3U served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardPlaylistTest {
  /**
   * Static so that wrap and Board can read it; each test refills the four track arrays in serve.
   */
  private static final Map<Integer, String[]> ARRAYS = new HashMap<>();
  private final CountDownLatch asked = new CountDownLatch(1);
  private final CountDownLatch hold = new CountDownLatch(1);
  private final Semaphore handled = new Semaphore(0);
  private HttpServer server;
  private Host host;
  private ServiceController<Audio195048_PlaylistManager> manager;
  private Board board;

  /** base answering ARRAYS; made with the sandbox's class loader so that drawables inflate. */
  static Resources wrap(Resources base) {
    Resources res = new Resources(Board.class.getClassLoader()) {
      @Override
      public String[] getStringArray(int id) {
        return ARRAYS.containsKey(id) ? ARRAYS.get(id) : super.getStringArray(id);
      }
    };
    // The base implementation supplies every other resource.
    res.setImpl(base.getImpl());
    return res;
  }

  public static class Board extends Audio195048 {
    private Resources res;

    @Override
    public Resources getResources() {
      // Wrapped once and cached, so later calls reuse the same Resources.
      return res != null ? res : (res = wrap(super.getResources()));
    }
  }

  @Before
  public void serve() throws Exception {
    server = PlaylistTest.serve(asked, hold, "/list.m3u", "#EXTM3U\n#EXTINF:5,Banana\nbanana.mp3\n#EXTINF:7,Papoy\npapoy.mp3\n");
    ARRAYS.put(R.array.Audio195048_track_files, new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u"});
    ARRAYS.put(R.array.Audio195048_track_titles, new String[]{"List"});
    ARRAYS.put(R.array.Audio195048_track_descriptions, new String[]{""});
    ARRAYS.put(R.array.Audio195048_track_types, new String[]{"playlist"});
    host = new Host();
    // The manager reads the same ARRAYS, so it expands the same M3U URL as the board.
    manager = ServiceController.<Audio195048_PlaylistManager>of(new Audio195048_PlaylistManager() {
      @Override
      public Resources getResources() {
        return wrap(super.getResources());
      }

      @Override
      protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // Released only after the parent handler has returned, so finish knows the work is done.
        handled.release();
      }
    }, null).create();
  }

  @After
  public void stop() {
    // Releasing hold first lets a request still held by the server return before the server stops.
    hold.countDown();
    manager.destroy();
    server.stop(0);
  }

  private void open() {
    board = Robolectric.buildActivity(Board.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands the next manager intent to its worker (others to their services); gives its action. */
  private String start() throws Exception {
    Intent intent;
    // If the queue runs out before a manager intent appears, the null intent makes this loop
    // throw.
    while (!(intent = shadowOf(host.app).getNextStartedService()).getComponent().getClassName()
        .equals(Audio195048_PlaylistManager.class.getName())) {
      host.service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
    }
    manager.get().onStartCommand(intent, 0, 1);
    // An action ending in .LOAD, for example, gives LOAD.
    return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
  }

  /** Waits for the worker, then lets the board receive the broadcasts. */
  private void finish() throws Exception {
    assertTrue(handled.tryAcquire(5, TimeUnit.SECONDS));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private MenuItem refresh() {
    return ((Toolbar) board.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
  }

  private boolean spinning() {
    // The refresh item has an action view only while the spinner is up.
    return refresh().getActionView() != null;
  }

  private String titles() {
    PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) board.findViewById(R.id.recycler)).getAdapter();
    String titles = "";
    for (int i = 0; i < list.getItemCount(); i++) {
      titles += list.getItem(i).title + ",";
    }
    return titles;
  }

  @Test
  public void withNoSavedFileItExpandsUnderTheSpinnerAndRefreshExpandsAgain() throws Exception {
    open();
    // No saved file exists yet, so the load reports NOT_FOUND and the board starts an expansion.
    assertEquals("LOAD", start());
    finish();
    assertTrue("NOT_FOUND starts an expansion", spinning());
    assertEquals("EXPAND", start());
    // The request is now held at the server, so the manager is mid-expansion and the spinner stays
    // on.
    assertTrue(asked.await(5, TimeUnit.SECONDS));
    assertTrue(Audio195048_PlaylistManager.isExpanding(board));
    assertTrue(spinning());
    // Releasing hold lets the M3U arrive; its two tracks replace the playlist row, and the result
    // is saved.
    hold.countDown();
    finish();
    assertFalse(spinning());
    assertEquals("Banana,Papoy,", titles());
    assertEquals(PlaylistStatus.SAVED, Audio195048_PlaylistManager.getStoredStatus(board));

    Playlist first = Audio195048_PlaylistManager.getCurrentPlaylist();
    // Refresh starts a new expansion that ends with a different Playlist object holding the same
    // titles; hold is already released, so the server answers at once.
    assertTrue(board.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh()));
    assertTrue(spinning());
    assertEquals("EXPAND", start());
    finish();
    assertFalse(spinning());
    assertNotSame(first, Audio195048_PlaylistManager.getCurrentPlaylist());
    assertEquals("Banana,Papoy,", titles());
  }

  @Test
  public void aFreshSavedFileIsLoadedInstead() throws Exception {
    Playlist saved = new Playlist.PlaylistExpander("pl", "T")
        .expand(new String[]{"s.wav"}, new String[]{"Saved"}, new String[]{""}, new String[]{"file"}).build();
    // Saved under the name the board loads and just written, so it counts as fresh.
    new Playlist.PlaylistLoader(saved).save(host.app, "Audio195048_playlist.json");
    open();
    assertEquals("LOAD", start());
    finish();
    assertFalse(spinning());
    assertEquals("Saved,", titles());
    // A fresh load is followed by a SAVE intent, not an EXPAND.
    assertEquals("no expansion", "SAVE", start());
    finish();
  }
}
