/*
 * Tests the track-info dialog of Audio195048 with background work under the test's control. Each
 * test builds the activity fresh and routes AsyncTask work into the tasks list, so nothing runs in
 * the background until a test pulls a task and runs it. showTrackInfo simulates the context-menu
 * choice, drains those tasks and returns the latest dialog, and text reads one field from it.
 * Stream tests start a local HTTP server whose /7.html serves a given body and counts requests,
 * then turn row 0 into a STREAM pointing at it; tearDown stops the server.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Work queued by the overridden AsyncTask executor, run in first-in order by the tests.
   */
  private final List<Runnable> tasks = new ArrayList<>();
  /**
   * Requests answered for /7.html, used to prove the stats page is fetched only once.
   */
  private final AtomicInteger fetches = new AtomicInteger();
  private HttpServer server;
  private Audio195048 activity;

  @Before
  public void setUp() throws Exception {
    new Host();
    activity = Robolectric.buildActivity(Audio195048.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    // Installed after the activity is built; from here on, AsyncTask work is queued instead of
    // run.
    ShadowPausedAsyncTask.overrideExecutor(tasks::add);
  }

  @After
  public void tearDown() {
    if (server != null) {
      server.stop(0);
    }
  }

  /** Group 6 ("track info") for a row, as onContextItemSelected decodes it; then runs the task. */
  private Dialog showTrackInfo(int position) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(6);
    assertTrue(activity.onContextItemSelected(item));
    shadowOf(Looper.getMainLooper()).idle();
    // A task may queue further tasks, so the loop runs until the list is empty; the idle before it
    // runs the posted start, and the idle after delivers the results to the main thread.
    while (!tasks.isEmpty()) {
      tasks.remove(0).run();
    }
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = dialog.findViewById(id);
    // A hidden field yields null so tests can assert that it is absent.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
  }

  /** Makes row 0 a live stream whose server serves body at /7.html. */
  private AudioItem stream(String body) throws Exception {
    // Port 0 lets the system choose a free port, read back below to build the stream uri; only
    // /7.html has a handler.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/7.html", exchange -> {
      fetches.incrementAndGet();
      // The length sent is the count of encoded bytes, so the response length matches the body.
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    RecyclerView recycler = activity.findViewById(R.id.recycler);
    AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(0);
    // Changes the adapter's own item in place, so the next showTrackInfo(0) treats row 0 as a
    // stream.
    item.trackType = TrackType.STREAM;
    item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    return item;
  }

  @Test
  public void assetSoundShowsItsArtistAndAlbum() throws Exception {
    // Keys the asset's descriptor by its offset, so the metadata registered below matches the
    // source opened for the asset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio195048_2.wav")) {
      DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kevin");
      ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Banana");
    }
    // Row 1 is the asset sound; no year is registered, so that field must be hidden.
    Dialog dialog = showTrackInfo(1);
    assertTrue(dialog.isShowing());
    assertEquals("Giggle", text(dialog, R.id.title_text));
    assertEquals("Kevin", text(dialog, R.id.artist_text));
    assertEquals("Banana", text(dialog, R.id.album_text));
    assertNull(text(dialog, R.id.year_text));
    assertEquals("A short giggle", text(dialog, R.id.description_text));
  }

  @Test
  public void streamStatsPageFillsStatusAndListeners() throws Exception {
    // Per the assertions, the fields map as 12 listeners, 1 online, 40 peak, 100 max, 9 unique and
    // 128 kbps, and everything after the sixth comma becomes the song title with &amp; decoded to
    // &.
    stream("<html><body>12,1,40,100,9,128,Banana, Potato &amp; Co</body></html>");
    Dialog dialog = showTrackInfo(0);
    assertEquals("Boing\n\nBanana, Potato & Co", text(dialog, R.id.title_text));
    assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
        text(dialog, R.id.shoutcast_text));
    assertNull(activity.mLastBadHtml);
    assertEquals(1, fetches.get());
  }

  @Test
  public void pageThatIsNotStatsIsNotFetchedAgain() throws Exception {
    AudioItem item = stream("<html><body>It works!</body></html>");
    Dialog dialog = showTrackInfo(0);
    // A non-stats page records the stream uri in mLastBadHtml; the second lookup still shows a
    // dialog while fetches stays at 1, so that uri is not fetched again.
    assertEquals(item.uri, activity.mLastBadHtml);
    assertEquals("Boing", text(dialog, R.id.title_text));
    assertNull(text(dialog, R.id.shoutcast_text));
    dialog.dismiss();
    assertTrue(showTrackInfo(0).isShowing());
    assertEquals(1, fetches.get());
  }

  @Test
  public void unreadablePageReportsMinusOne() throws Exception {
    // The server has no contexts, so the request gets no stats page; the task must report -1 and
    // hand back the shared empty metadata instance.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.start();
    // One-element arrays let the anonymous callback pass its results back to the test.
    int[] status = new int[1];
    TrackMetadata[] loaded = new TrackMetadata[1];
    new MetadataLoadTask(new MetadataLoadTask.Callback() {
      public void onMetadataLoaded(TrackMetadata metadata) {
        loaded[0] = metadata;
      }

      public void onStatus(String url, int statusCode) {
        status[0] = statusCode;
      }
    }).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3");
    // Runs the single queued load; the idle then delivers its callbacks.
    tasks.remove(0).run();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(-1, status[0]);
    assertSame(TrackMetadata.empty(), loaded[0]);
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
    // Same selection as showTrackInfo, but the queued task is left unrun so the progress dialog
    // can be cancelled mid-load.
    RoboMenuItem item = new RoboMenuItem(0);
    item.setGroupId(6);
    activity.onContextItemSelected(item);
    shadowOf(Looper.getMainLooper()).idle();
    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    TrackInfoTask task = activity.mTrackInfoTask;
    progress.cancel();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(task.isCancelled());
    assertNull(activity.mTrackInfoTask);
    // Running the cancelled task afterwards must not open a new dialog, so the latest dialog stays
    // the hidden progress one.
    tasks.remove(0).run();
    shadowOf(Looper.getMainLooper()).idle();
    assertSame(progress, ShadowDialog.getLatestDialog());
    assertFalse(progress.isShowing());
  }
}
