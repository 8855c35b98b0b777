/*
 * Drives the soundboard's cache actions from its row context menu against a loopback server that
 * serves SOUND, and follows AudioCacheService through its broadcasts. Group 12 downloads without
 * autoplay, group 19 deletes the cached file, and group 11 downloads again with autoplay. Each
 * step delivers the services the activity started through host, then waits for the matching
 * broadcast collected by a receiver registered on the application.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Context groups 12, 19 and 11 of a soundboard, with no cache service bound, go by intent. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardCacheTest {
  /**
   * 5000 zero bytes; the served and cached contents are compared byte for byte.
   */
  private static final byte[] SOUND = new byte[5000];
  private final List<Intent> received = new ArrayList<>();
  private HttpServer server;
  private Host host;
  private Audio195048 board;

  @After
  public void tearDown() {
    server.stop(0);
  }

  private void select(int group, int position) throws Exception {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    // The activity must report the menu item as handled before its started services are delivered.
    assertTrue(board.onContextItemSelected(item));
    host.deliverStartedServices();
  }

  /** Idles the main looper (the download and delete run on other threads) until the broadcast comes. */
  private Intent await(String action) throws Exception {
    // At most 1000 rounds of 10 ms, about ten seconds, before the wait fails.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if (action.equals(intent.getAction())) {
          // Removing the matched intent makes a later wait for the same action need a new
          // broadcast; the method returns at once, so the list is not iterated after the removal.
          received.remove(intent);
          return intent;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no broadcast " + action);
  }

  @Test
  public void downloadThenDeleteThenDownloadWithAutoplay() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/boing.mp3", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
      exchange.sendResponseHeaders(200, SOUND.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(SOUND);
      }
    });
    server.start();
    host = new Host();
    board = Robolectric.buildActivity(Audio195048.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    host.deliverStartedServices();
    // Both cache broadcasts are received, and only when they carry CATEGORY_DEFAULT, which the
    // filter requires.
    IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
    filter.addAction(AudioCacheService.BROADCAST_DELETED);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    host.app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
    // row 0 becomes a web sound (the app's own rows are assets, which are not downloadable)
    RecyclerView recycler = board.findViewById(R.id.recycler);
    AudioItem row = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
    // Changing uri on the adapter's own item makes the menu actions for row 0 use the loopback
    // URL.
    row.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/boing.mp3";

    select(12, 0);
    Intent done = await(AudioCacheService.BROADCAST_DOWNLOADED);
    assertEquals(row.uri, done.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    // The default of true means only an explicit false extra passes.
    assertFalse(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));
    AudioCacheService cache = (AudioCacheService) host.service(AudioCacheService.class.getName());
    // getPath maps the URI to its cache file, which the broadcast must name.
    File file = new File(cache.getPath(row.uri));
    assertEquals(file.getPath(), done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
    assertTrue(cache.isCached(row.uri));

    select(19, 0);
    assertEquals(file.getPath(), await(AudioCacheService.BROADCAST_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(file.exists());
    assertFalse(cache.isCached(row.uri));

    select(11, 0);
    // Here the default is false, so the extra must have been set to true.
    assertTrue(await(AudioCacheService.BROADCAST_DOWNLOADED).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    assertTrue(new File(cache.getPath(row.uri)).exists());
  }
}
