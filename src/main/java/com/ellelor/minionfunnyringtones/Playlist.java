package com.ellelor.minionfunnyringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A soundboard's tracks with a cursor. Made by PlaylistExpander.build() or read back by
 * PlaylistLoader.getPlaylist(Context).
 */
public class Playlist {
  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  /** MANUAL: the user moves on. */
  public enum AdvanceType { MANUAL }

  /** MANUAL: the order of the resource arrays. */
  public enum OrderType { MANUAL }

  public String id;
  public String title;
  public String description;
  public String artwork;
  public String author;
  public String tags;
  /** Asset folder of the tracks; null or "" is the asset root. */
  public String audioFolder;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  /** Where the service's player is in the current track, in ms. */
  public int playbackPosition;
  private final ArrayList<AudioItem> items = new ArrayList<>();
  private int currentIndex = -1;

  Playlist() {
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  /** -1 when no track is current. */
  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = isValidIndex(index) ? index : -1;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index) {
    return index != -1 && index == currentIndex;
  }

  public int indexOfItem(AudioItem item) {
    for (int i = 0; i < items.size(); i++) {
      if (items.get(i).isSameItem(item)) {
        return i;
      }
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++) {
      if (Objects.equals(items.get(i).uri, uri)) {
        return i;
      }
    }
    return -1;
  }

  public String getTrackUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  /** The same playlist (same id), perhaps another copy of it. */
  public boolean isSameAs(Playlist other) {
    return other != null && Objects.equals(id, other.id);
  }

  /** Same content: texts, modes, cursor and tracks. */
  public boolean isEqualTo(Object other) {
    if (!(other instanceof Playlist)) {
      return false;
    }
    Playlist that = (Playlist) other;
    if (!content().equals(that.content()) || size() != that.size()) {
      return false;
    }
    for (int i = 0; i < size(); i++) {
      AudioItem a = items.get(i), b = that.items.get(i);
      if (!a.isSameItem(b) || !Objects.equals(a.description, b.description)) {
        return false;
      }
    }
    return true;
  }

  private List<Object> content() {
    return Arrays.asList(id, title, description, artwork, author, tags, audioFolder,
        repeatMode, shuffleMode, currentIndex);
  }

  /** Called before two lists are compared. A Playlist keeps no shared state, so nothing to check. */
  public static void validateState() {
  }

  /** Moves the cursor back one track; from the first (or none) it wraps to the last. */
  public void previous() {
    if (!items.isEmpty()) {
      currentIndex = (currentIndex <= 0 ? items.size() : currentIndex) - 1;
    }
  }

  /** Moves the cursor on one track, wrapping to the first. */
  public void next(AdvanceType type) {
    if (!items.isEmpty()) {
      currentIndex = (currentIndex + 1) % items.size();
    }
  }

  /** True when an entry of the arrays is a playlist file, so the list must be expanded. */
  public static boolean isExpandable(Context context, int typesRes, int filesRes) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesRes);
    String[] files = res.getStringArray(filesRes);
    for (int i = 0; i < files.length; i++) {
      if (isPlaylistEntry(files[i], at(types, i))) {
        return true;
      }
    }
    return false;
  }

  /** Its type is "playlist", or its file ends with .m3u or .pls. */
  static boolean isPlaylistEntry(String file, String type) {
    String name = file != null ? file.toLowerCase(Locale.US) : "";
    return TrackType.fromName(type) == TrackType.PLAYLIST || name.endsWith(".m3u") || name.endsWith(".pls");
  }

  private static String at(String[] array, int i) {
    return array != null && i < array.length ? array[i] : null;
  }

  /**
   * Gathers the tracks of a playlist: straight from the resource arrays (loadTracks), or with each
   * playlist-file entry fetched over HTTP and replaced by the tracks it lists (expand).
   */
  public static class PlaylistExpander {
    public String playlistId;
    public String title;
    public String description;
    public String artwork;
    public String author;
    public String tags;
    public String ownerClassName;
    public OrderType orderType = OrderType.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    private final ArrayList<AudioItem> items = new ArrayList<>();
    private volatile boolean running;
    private volatile boolean finished;
    private volatile boolean cancelled;
    private volatile boolean failed;
    private volatile HttpURLConnection connection;
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(file|title|length)(\\d+)=(.*)");

    /** The context is not kept: loadTracks is handed one. */
    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      playlistId = id;
      this.title = title;
    }

    /** Adds one track per entry of the four parallel arrays, as they are. */
    public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
      Resources res = context.getResources();
      String[] files = res.getStringArray(filesRes);
      String[] titles = res.getStringArray(titlesRes);
      String[] descriptions = res.getStringArray(descriptionsRes);
      String[] types = res.getStringArray(typesRes);
      for (int i = 0; i < files.length; i++) {
        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.fromName(at(types, i))));
      }
      return this;
    }

    /** Like loadTracks, but a playlist entry becomes the tracks its file lists. Runs on a worker. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      running = true;
      try {
        for (int i = 0; i < files.length && !cancelled; i++) {
          if (isPlaylistEntry(files[i], at(types, i))) {
            items.addAll(fetch(files[i], at(titles, i), at(descriptions, i)));
          } else {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), TrackType.fromName(at(types, i))));
          }
        }
      } catch (IOException e) {
        failed = !cancelled;
      } finally {
        connection = null;
        finished = true;
        running = false;
      }
      return this;
    }

    private List<AudioItem> fetch(String url, String title, String description) throws IOException {
      HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
      connection = conn;
      List<String> lines = new ArrayList<>();
      try {
        if (!cancelled) {
          BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
          for (String line; !cancelled && (line = in.readLine()) != null; ) {
            lines.add(line.trim());
          }
          in.close();
        }
      } catch (RuntimeException e) {
        if (!cancelled) {
          throw e;
        }
        // The JDK's connection throws NullPointerException when cancel() cuts it mid-request.
      } finally {
        conn.disconnect();
      }
      return parse(new URL(url), lines, title, description);
    }

    /** PLS ("[playlist]", FileN/TitleN/LengthN) or M3U (#EXTINF:seconds,title + url); -1 s is a live stream. */
    private static List<AudioItem> parse(URL base, List<String> lines, String title, String description)
        throws MalformedURLException {
      List<AudioItem> tracks = new ArrayList<>();
      if (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]")) {
        Map<Integer, String[]> entries = new TreeMap<>();
        for (String line : lines) {
          Matcher m = PLS_LINE.matcher(line);
          if (m.matches()) {
            String[] entry = entries.get(Integer.valueOf(m.group(2)));
            if (entry == null) {
              entries.put(Integer.valueOf(m.group(2)), entry = new String[3]);
            }
            // slot 0 File, 1 Title, 2 Length
            entry["ftl".indexOf(Character.toLowerCase(m.group(1).charAt(0)))] = m.group(3).trim();
          }
        }
        for (String[] entry : entries.values()) {
          if (entry[0] != null) {
            tracks.add(track(base, entry[0], entry[1], "-1".equals(entry[2]), title, description));
          }
        }
      } else {
        String info = null;
        for (String line : lines) {
          if (line.startsWith("#EXTINF:")) {
            info = line.substring(8);
          } else if (!line.isEmpty() && !line.startsWith("#")) {
            int comma = info != null ? info.indexOf(',') : -1;
            tracks.add(track(base, line, comma >= 0 ? info.substring(comma + 1).trim() : null,
                info != null && info.trim().startsWith("-1"), title, description));
            info = null;
          }
        }
      }
      return tracks;
    }

    private static AudioItem track(URL base, String file, String name, boolean live, String title, String description)
        throws MalformedURLException {
      return new AudioItem(new URL(base, file).toString(), name != null && !name.isEmpty() ? name : title, description,
          live ? TrackType.STREAM : TrackType.FILE);
    }

    public boolean isPending() {
      return !running && !finished && !cancelled;
    }

    public boolean isRunning() {
      return running;
    }

    public boolean isCancelled() {
      return cancelled;
    }

    /** May be called from any thread; an expansion in progress stops, an open download is cut. */
    public void cancel() {
      cancelled = true;
      HttpURLConnection conn = connection;
      if (conn != null) {
        conn.disconnect();
      }
    }

    /** The playlist of the tracks gathered; null when a playlist file could not be fetched. */
    public Playlist build() {
      if (failed) {
        return null;
      }
      Playlist playlist = new Playlist();
      playlist.id = playlistId;
      playlist.title = title;
      playlist.description = description;
      playlist.artwork = artwork;
      playlist.author = author;
      playlist.tags = tags;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.items.addAll(items);
      return playlist;
    }
  }

  /** Reads a playlist from, or writes it to, a JSON file in the app's files dir. */
  public static class PlaylistLoader {
    public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

    private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
        AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
    /** Any thread may set CANCELLED; a load in progress then stops and gives no playlist. */
    public volatile LoaderState state = LoaderState.PENDING;
    /** The loaded file's time, in ms. */
    public long lastModified;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() {
      return state == LoaderState.PENDING;
    }

    public boolean isRunning() {
      return state == LoaderState.RUNNING;
    }

    public boolean isCancelled() {
      return state == LoaderState.CANCELLED;
    }

    public boolean isFailed() {
      return state == LoaderState.FAILED;
    }

    /** FileNotFoundException when the file does not exist; other IOExceptions for bad content. */
    public void load(Context context, String fileName) throws IOException {
      if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) {
        return;
      }
      try {
        File file = context.getFileStreamPath(fileName);
        lastModified = file.lastModified();
        StringBuilder text = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
          for (String line; (line = in.readLine()) != null; text.append(line).append('\n')) {
            if (state == LoaderState.CANCELLED) {
              return;
            }
          }
        }
        Playlist loaded = fromJson(new JSONObject(text.toString()));
        if (STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE)) {
          playlist = loaded;
        }
      } catch (IOException | JSONException e) {
        STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
    }

    public void save(Context context, String fileName) throws IOException {
      state = LoaderState.RUNNING;
      try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
        out.write(toJson(playlist).toString(1));
        STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
      } catch (IOException | JSONException e) {
        STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
    }

    /** The loaded playlist (null unless a load finished), or the one given to be saved. */
    public Playlist getPlaylist(Context context) {
      return playlist;
    }

    private static JSONObject toJson(Playlist p) throws JSONException {
      JSONArray items = new JSONArray();
      for (AudioItem item : p.items) {
        items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
            .put("album", item.album).put("year", item.year).put("description", item.description)
            .put("trackType", item.trackType));
      }
      return new JSONObject().put("id", p.id).put("title", p.title).put("description", p.description)
          .put("artwork", p.artwork).put("author", p.author).put("tags", p.tags).put("audioFolder", p.audioFolder)
          .put("repeatMode", p.repeatMode)
          .put("shuffleMode", p.shuffleMode).put("currentIndex", p.currentIndex).put("items", items);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
      Playlist p = new Playlist();
      p.id = text(o, "id");
      p.title = text(o, "title");
      p.description = text(o, "description");
      p.artwork = text(o, "artwork");
      p.author = text(o, "author");
      p.tags = text(o, "tags");
      p.audioFolder = text(o, "audioFolder");
      p.repeatMode = value(o, "repeatMode", RepeatMode.class);
      p.shuffleMode = value(o, "shuffleMode", ShuffleMode.class);
      JSONArray items = o.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject j = items.getJSONObject(i);
        AudioItem item = new AudioItem(text(j, "uri"), text(j, "title"), text(j, "description"),
            value(j, "trackType", TrackType.class));
        item.artist = text(j, "artist");
        item.album = text(j, "album");
        item.year = text(j, "year");
        p.items.add(item);
      }
      p.currentIndex = o.optInt("currentIndex", -1);
      return p;
    }

    /** null for a key that was null when saved (org.json leaves such keys out). */
    private static String text(JSONObject o, String key) {
      return o.isNull(key) ? null : o.optString(key);
    }

    private static <E extends Enum<E>> E value(JSONObject o, String key, Class<E> type) {
      return o.isNull(key) ? null : Enum.valueOf(type, o.optString(key));
    }
  }
}
