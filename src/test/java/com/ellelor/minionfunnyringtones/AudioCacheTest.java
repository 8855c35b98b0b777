/*
 * Exercises AudioCacheService against a local HttpServer that serves a sound, an HTML page and a
 * slow chunked stream. Robolectric only records startService calls, so each test takes the next
 * recorded intent with next() and builds and feeds FileDownloader, AudioCacheSaver or
 * AudioCacheLoader itself. Every broadcast the cache sends lands in received through the receiver
 * registered in setUp, and await() polls until the wanted action shows up. The tests cover
 * download and cache hit, rejecting a non-audio answer, delete, save and load across service
 * instances, the parcel round trip, switching cache files and cancelling mid-download.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * 20000 zero bytes; the content does not matter, only that the downloaded file matches it byte
   * for byte.
   */
  private static final byte[] SOUND = new byte[20000];
  private final List<Intent> received = new ArrayList<>();
  private HttpServer server;
  private String base;
  /**
   * volatile because the server's handler thread writes it while the test thread reads it.
   */
  private volatile String accept;
  private Application app;
  private AudioCacheService cache;

  @Before
  public void setUp() throws IOException {
    // Port 0 lets the system pick a free port; base is then built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/a.mp3", ex -> {
      accept = ex.getRequestHeaders().getFirst("Accept");
      reply(ex, "audio/mpeg", SOUND);
    });
    server.createContext("/page", ex -> reply(ex, "text/html; charset=utf-8", "<p>".getBytes()));
    // sends 1 KB every 20 ms until the client goes away
    server.createContext("/slow.mp3", ex -> {
      ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
      // A length of 0 makes HttpServer send the body chunked with no declared size; 500 writes of
      // 1 KB spaced 20 ms apart last about ten seconds, leaving time to cancel mid-transfer.
      ex.sendResponseHeaders(200, 0);
      try (OutputStream out = ex.getResponseBody()) {
        for (int i = 0; i < 500; i++) {
          out.write(new byte[1024]);
          out.flush();
          Thread.sleep(20);
        }
      } catch (IOException | InterruptedException e) {
        // client closed the connection
      }
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    app = RuntimeEnvironment.getApplication();
    // The filter takes FileDownloader's cancel action plus seven cache actions.
    IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
    for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED,
        AudioCacheService.BROADCAST_IN_CACHE, AudioCacheService.BROADCAST_ERROR,
        AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DELETED,
        AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED}) {
      filter.addAction(action);
    }
    // Every category an intent carries must also appear in the filter, so adding CATEGORY_DEFAULT
    // lets broadcasts that carry it still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Broadcasts are delivered on the main looper during idle(), the same thread that await()
    // reads received on.
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
    // Only created, not started; tests call its methods directly or hand it intents through
    // onStartCommand.
    cache = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(200, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  /** Idles the main looper until a broadcast with this action has arrived (worker threads run). */
  private Intent await(String action) throws InterruptedException {
    // Up to 1000 rounds of 10 ms, about ten seconds. idle() delivers pending broadcasts and the
    // sleep lets worker threads progress. Earlier intents stay in received, so the first matching
    // broadcast ever received is returned.
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent : received) {
        if (action.equals(intent.getAction())) {
          return intent;
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no broadcast " + action);
  }

  /**
   * getNextStartedService removes the intent from the shadow's queue, and the class check makes a
   * wrong or reordered start fail at this point.
   */
  private Intent next(Class<?> service) {
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(service.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /**
   * create() alone does not deliver the intent, so onStartCommand is called by hand with start id
   * 1; the instance is returned so a later cancel intent reaches the same downloader.
   */
  private FileDownloader runDownloader() {
    Intent intent = next(FileDownloader.class);
    FileDownloader downloader =
        Robolectric.buildService(FileDownloader.class, intent).create().get();
    downloader.onStartCommand(intent, 0, 1);
    return downloader;
  }

  /**
   * onHandleIntent runs synchronously on the test thread, and the idle() afterwards delivers any
   * broadcasts it queued.
   */
  private void runSaver(Intent intent) {
    Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void runLoader(Intent intent) {
    Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent fileIntent(String action, String fileName) {
    return new Intent(action).putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
  }

  /**
   * The third argument to download() is expected back as EXTRA_AUTOPLAY in the downloaded
   * broadcast, and EXTRA_TO_PATH gives the file it wrote.
   */
  private File downloadSound(String uri) throws Exception {
    assertTrue(cache.download(uri, false, true));
    runDownloader();
    Intent done = await(AudioCacheService.BROADCAST_DOWNLOADED);
    assertTrue(done.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
    return new File(done.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
  }

  @Test
  public void downloadLandsInCacheDirThenIsAlreadyInCache() throws Exception {
    String uri = base + "/a.mp3";
    File file = downloadSound(uri);
    assertEquals("audio/*", accept);
    assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
    assertTrue(file.getPath().startsWith(app.getExternalCacheDir().getPath()));
    assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
    assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
    assertTrue(cache.isCached(uri));

    // A second request for a cached uri is answered with IN_CACHE for the same path, and no new
    // service is started.
    assertTrue(cache.download(uri, false, false));
    Intent inCache = await(AudioCacheService.BROADCAST_IN_CACHE);
    assertEquals(file.getPath(), inCache.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void htmlAnswerGivesError() throws Exception {
    String uri = base + "/page";
    // An answer typed text/html must end in ERROR status, with no file left at the uri's cache
    // path.
    cache.download(uri, false, false);
    runDownloader();
    await(AudioCacheService.BROADCAST_ERROR);
    assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
    assertFalse(cache.isCached(uri));
    assertFalse(new File(cache.getPath(uri)).exists());
  }

  @Test
  public void deleteRemovesFileWithDeleted() throws Exception {
    String uri = base + "/a.mp3";
    File file = downloadSound(uri);
    // Deleting sets the status back to READY rather than leaving it at DOWNLOADED.
    assertTrue(cache.deleteCachedFile(uri));
    Intent deleted = await(AudioCacheService.BROADCAST_DELETED);
    assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    assertFalse(file.exists());
    assertFalse(cache.isCached(uri));
    assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
  }

  @Test
  public void saveThenLoadInFreshServiceRestoresItems() throws Exception {
    cache.setFilePath("u1", "/x/1.mp3");
    cache.setDownloaded("u1", true);
    cache.setProgressAndStatus("u1", 42, CacheItem.Status.PAUSED);
    // u2 gets only a status and no path, so the save and load must also carry entries that were
    // never downloaded.
    cache.setStatus("u2", CacheItem.Status.QUEUED);
    cache.onStartCommand(fileIntent(AudioCacheService.ACTION_SAVE_CACHE, "t.dat"), 0, 1);
    runSaver(next(AudioCacheSaver.class));
    await(AudioCacheService.BROADCAST_SAVED);

    // A fresh instance starts with an empty map, so anything it holds afterwards can only have
    // come from t.dat.
    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.onStartCommand(fileIntent(AudioCacheService.ACTION_LOAD_CACHE, "t.dat"), 0, 1);
    runLoader(next(AudioCacheLoader.class));
    await(AudioCacheService.BROADCAST_LOADED);
    CacheItem item = fresh.getItem("u1");
    assertEquals("/x/1.mp3", item.filePath);
    assertTrue(item.downloaded);
    assertEquals(42, item.progress);
    assertEquals(CacheItem.Status.PAUSED, item.status);
    assertEquals(CacheItem.Status.QUEUED, fresh.getStatus("u2"));
    assertFalse(fresh.isCached("u2"));
  }

  @Test
  public void mapTravelsThroughParcel() {
    AudioCacheMap map = new AudioCacheMap();
    map.setFilePath("u1", "/x/1.mp3");
    map.setDownloaded("u1", true);
    map.setProgressAndStatus("u1", 42, CacheItem.Status.PAUSED);
    Parcel parcel = Parcel.obtain();
    map.writeToParcel(parcel, 0);
    // The position is rewound to 0 so CREATOR reads from the start of what was written.
    parcel.setDataPosition(0);
    CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u1");
    parcel.recycle();
    assertEquals("/x/1.mp3", item.filePath);
    assertTrue(item.downloaded);
    assertEquals(42, item.progress);
    assertEquals(CacheItem.Status.PAUSED, item.status);
  }

  @Test
  public void switchCacheFileSavesBeforeItLoads() throws Exception {
    // a.dat must exist before switching to it, so it is saved first.
    cache.onStartCommand(fileIntent(AudioCacheService.ACTION_SAVE_CACHE, "a.dat"), 0, 1);
    runSaver(next(AudioCacheSaver.class));
    cache.switchCacheFile("a.dat");
    runLoader(next(AudioCacheLoader.class));
    await(AudioCacheService.BROADCAST_LOADED);

    cache.switchCacheFile("b.dat");
    // Switching from a.dat first starts only a saver for a.dat; the null check below confirms the
    // loader for b.dat is not started until that saver has run.
    Intent saving = next(AudioCacheSaver.class);
    assertEquals("a.dat", saving.getStringExtra(AudioCacheService.EXTRA_FILENAME));
    assertNull(shadowOf(app).getNextStartedService());
    runSaver(saving);
    Intent loading = next(AudioCacheLoader.class);
    assertEquals("b.dat", loading.getStringExtra(AudioCacheService.EXTRA_FILENAME));
    // b.dat was never saved
    runLoader(loading);
    await(AudioCacheService.BROADCAST_ERROR);
  }

  @Test
  public void cancelDuringDownloadGivesCancelled() throws Exception {
    String uri = base + "/slow.mp3";
    cache.download(uri, false, false);
    FileDownloader downloader = runDownloader();
    // Waiting for DOWNLOADING makes sure the transfer is under way before the cancel arrives.
    await(AudioCacheService.BROADCAST_DOWNLOADING);
    cache.cancelDownload(uri);
    // cancelDownload reaches the downloader as another started intent with ACTION_CANCEL,
    // delivered here to the same instance with start id 2.
    Intent cancel = next(FileDownloader.class);
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    downloader.onStartCommand(cancel, 0, 2);
    await(FileDownloader.BROADCAST_CANCELLED);
    assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(uri));
    // The partly written file must be gone once the download is cancelled.
    assertFalse(new File(cache.getPath(uri)).exists());
  }
}
