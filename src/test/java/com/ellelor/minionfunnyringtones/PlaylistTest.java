/*
 * Covers the Playlist model from end to end: saving and loading JSON through PlaylistLoader,
 * cancelling a load mid-read, and expanding M3U and PLS entries fetched over HTTP through
 * PlaylistExpander. It also checks expandable arrays, parcelling an AudioItem, and
 * PlaylistAdapter's click and long-press routing inside a small host activity. Two helpers here
 * are used by other tests: serve, a loopback HTTP server whose replies can be held back by
 * latches, and arrays, a context whose every string-array lookup returns one given array. The
 * server field is set only by tests that start one, and it is stopped after each test.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private HttpServer server;

  /** Serves path -> body on 127.0.0.1, counting down asked, then waiting for hold. */
  static HttpServer serve(CountDownLatch asked, CountDownLatch hold, String... pathsAndBodies) throws Exception {
    // Port 0 lets the system pick a free port; callers read it back from getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Arguments come in path, body pairs, so an odd count runs past the end of the array.
    for (int i = 0; i < pathsAndBodies.length; i += 2) {
      final byte[] body = pathsAndBodies[i + 1].getBytes(StandardCharsets.UTF_8);
      server.createContext(pathsAndBodies[i], exchange -> {
        asked.countDown();
        try {
          // The wait is bounded and an interrupt is ignored, so the response is still sent.
          // Latches created with count 0 make the handler answer at once.
          hold.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
    }
    server.start();
    return server;
  }

  @After
  public void stop() {
    if (server != null) {
      server.stop(0);
    }
  }

  /**
   * Builds an expander over the given files with parallel arrays matched by position. The first
   * file takes title A, description d1 and type file; the second takes B, d2 and stream.
   */
  private static Playlist.PlaylistExpander files(String... files) {
    return new Playlist.PlaylistExpander("pl", "Title")
        .expand(files, new String[]{"A", "B"}, new String[]{"d1", "d2"}, new String[]{"file", "stream"});
  }

  @Test
  public void saveThenLoadGivesEqualPlaylist() throws Exception {
    Playlist playlist = files("a.wav", "http://host/live").build();
    playlist.author = "me";
    playlist.audioFolder = "sounds";
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    playlist.setCurrentIndex(1);
    new Playlist.PlaylistLoader(playlist).save(context, "p.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "p.json");
    Playlist loaded = loader.getPlaylist(context);
    assertTrue(loaded.isEqualTo(playlist));
    assertEquals(context.getFileStreamPath("p.json").lastModified(), loader.lastModified);
  }

  @Test(expected = FileNotFoundException.class)
  public void missingFileIsNotFound() throws Exception {
    new Playlist.PlaylistLoader().load(context, "none.json");
  }

  @Test
  public void cancelStopsALoadInProgress() throws Exception {
    // A named pipe lets the test feed the loader in pieces. mkfifo must exist on the machine and
    // exit with status 0.
    File fifo = new File(context.getFilesDir(), "fifo.json");
    assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    Thread worker = new Thread(() -> {
      try {
        loader.load(context, "fifo.json");
      } catch (Exception ignored) {
      }
    });
    worker.start();
    try (FileOutputStream out = new FileOutputStream(fifo)) { // opens once the loader reads
      out.write("{\n".getBytes());
      out.flush();
      // Cancelling between the two writes means the loader has begun reading an incomplete
      // document when it sees the state change.
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      out.write("\"id\": \"x\", \"items\": []}\n".getBytes());
    }
    // The bounded join keeps a stuck reader from hanging the test. The asserts below then show the
    // load ended cancelled and without a playlist.
    worker.join(5000);
    assertTrue(loader.isCancelled());
    assertNull(loader.getPlaylist(context));
  }

  @Test
  public void expandReplacesM3uAndPlsEntriesByTheirTracks() throws Exception {
    // Both latches start at zero, so the server replies without waiting.
    server = serve(new CountDownLatch(0), new CountDownLatch(0),
        "/a.m3u", "#EXTM3U\n#EXTINF:12,One\none.mp3\n#EXTINF:-1,Radio\nhttp://radio/live\n",
        "/b.pls", "[playlist]\nFile1=http://x/p1.mp3\nTitle1=P1\nLength1=30\nFile2=http://x/p2\nLength2=-1\n");
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    Playlist playlist = new Playlist.PlaylistExpander("pl", "T").expand(
        new String[]{base + "/a.m3u", "s.wav", base + "/b.pls"}, new String[]{"M", "S", "P"},
        new String[]{"dm", "ds", "dp"}, new String[]{"playlist", "file", "file"}).build();

    StringBuilder tracks = new StringBuilder();
    for (int i = 0; i < playlist.size(); i++) {
      tracks.append(playlist.getItem(i).title).append(' ').append(playlist.getItem(i).trackType).append(',');
    }
    // Trace: a.m3u gives One (length 12, FILE) and Radio (length -1, STREAM), and s.wav stays S
    // FILE. b.pls gives P1 (length 30, FILE) and a second entry with no title, which takes the
    // entry title P and, with length -1, becomes STREAM.
    assertEquals("One FILE,Radio STREAM,S FILE,P1 FILE,P STREAM,", tracks.toString());
    // The relative one.mp3 inside the M3U resolves against the M3U's own URL.
    assertEquals(base + "/one.mp3", playlist.getTrackUri(0));
  }

  @Test
  public void isExpandableWhenAnEntryIsAPlaylist() {
    // The app's own arrays contain no playlist entry.
    assertFalse(Playlist.isExpandable(context, R.array.Audio195048_track_types, R.array.Audio195048_track_files));
    // arrays ignores the ids, so ids 1 and 2 read the same array, and its "playlist" value counts
    // as a playlist type.
    assertTrue(Playlist.isExpandable(arrays(context, "file", "playlist"), 1, 2));
    // A URL ending in .PLS, in upper case, also makes the arrays expandable.
    assertTrue(Playlist.isExpandable(arrays(context, "file", "http://h/list.PLS"), 1, 2));
  }

  /** A context whose every string-array is array. */
  static Context arrays(Context context, String... array) {
    Resources base = context.getResources();
    // Built from the base's assets, metrics and configuration so other lookups behave as before;
    // only getStringArray is replaced.
    Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String[] getStringArray(int id) {
        return array;
      }
    };
    return new ContextWrapper(context) {
      @Override
      public Resources getResources() {
        return res;
      }
    };
  }

  @Test
  public void audioItemSurvivesAParcel() {
    // An http URI with track type file is what makes this item downloadable below.
    AudioItem item = files("http://h/a.mp3").build().getItem(0);
    item.year = "2017";
    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    // Rewinds the parcel so reading starts at the first written byte.
    parcel.setDataPosition(0);
    AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
    assertTrue(copy.isSameItem(item));
    assertEquals("2017", copy.year);
    assertTrue(copy.isDownloadable());
  }

  /**
   * Activity that hosts a RecyclerView bound to a PlaylistAdapter over two file rows. It records
   * the clicked position and the chosen context-menu item so the test can inspect both.
   */
  public static class Host extends Activity
      implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    RecyclerView list;
    int clicked = -1;
    MenuItem chosen;

    @Override
    protected void onCreate(Bundle state) {
      super.onCreate(state);
      list = new RecyclerView(this);
      list.setLayoutManager(new LinearLayoutManager(this));
      list.setAdapter(new PlaylistAdapter(this, this, this, files("a.wav", "b.wav").build(),
          R.layout.audio_list_row_audio195048));
      setContentView(list);
    }

    @Override
    public void onItemClick(int position) {
      clicked = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
      // Group 4 and an item id equal to the row let the test tell which row the chosen item
      // belongs to.
      menu.add(4, position, 0, "Share");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      chosen = item;
      return true;
    }
  }

  @Test
  public void rowsShowTitlesAndLongPressMenuReachesTheActivity() {
    Host host = Robolectric.buildActivity(Host.class).setup().get();
    // Idling the main looper lets the RecyclerView lay out its rows before they are read.
    shadowOf(Looper.getMainLooper()).idle();
    // Each row is a TextView, and row 1 shows title B.
    assertEquals("B", ((android.widget.TextView) host.list.getChildAt(1)).getText().toString());
    host.list.getChildAt(1).performClick();
    assertEquals(1, host.clicked);
    host.list.getChildAt(1).performLongClick();
    // Robolectric shows the context menu as an alert dialog, so clicking its first item picks
    // Share.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals(4, host.chosen.getGroupId());
    assertEquals(1, host.chosen.getItemId());
  }
}
