/*
 * Keeps one CacheItem per uri in a ConcurrentHashMap. Getters fall back to a fresh empty item for
 * an unknown or null uri and never add to the map, while every setter goes through item(), which
 * adds the entry on first write. setStatus calls the one listener only when the status really
 * changes. write/read (files) and writeToParcel/CREATOR (intents) use the same field order, uri,
 * path, downloaded, status name, progress, so each pair must change together.
 */
package com.ellelor.minionfunnyringtones;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory uri -> CacheItem map. Setting anything on a uri it does not hold adds an item; every
 * status change is passed to the listener. It travels in intents as a Parcelable and is written
 * to and read from files by AudioCacheSaver and AudioCacheLoader.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {

  public static final AudioCacheMap EMPTY = new AudioCacheMap();

  // The activities update items from background tasks while the service does on the main thread.
  private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
  private CacheLoader.StatusListener listener;

  public AudioCacheMap() {
  }

  /**
   * Setters pass a non-null uri here, since ConcurrentHashMap rejects null keys.
   */
  private CacheItem item(final String uri) {
    CacheItem item = items.get(uri);
    if (item == null) {
      item = new CacheItem();
      items.put(uri, item);
    }
    return item;
  }

  @Override
  public boolean containsItem(final String uri) {
    // Guarded because containsKey(null) throws on a ConcurrentHashMap.
    return uri != null && items.containsKey(uri);
  }

  @Override
  public boolean isCached(final String uri) {
    // An unknown uri gets the empty item, so the answer is false.
    return getItem(uri).downloaded;
  }

  @Override
  public CacheItem.Status getStatus(final String uri) {
    return getItem(uri).status;
  }

  @Override
  public String getPath(final String uri) {
    return getItem(uri).filePath;
  }

  @Override
  public String getFileName(final String fromURI) {
    // For an unknown uri getPath gives "", whose file name is also "".
    return new File(getPath(fromURI)).getName();
  }

  /**
   * A path in the cache directory named after the uri, the same for the same uri, keeping the
   * uri's file extension.
   */
  @Override
  public String createFileName(final String fromURI) {
    final String extension = MimeTypeMap.getFileExtensionFromUrl(fromURI);
    final String name = UUID.nameUUIDFromBytes(fromURI.getBytes()).toString();
    return new File(getCacheDirectory(),
        extension.length() > 0 ? name + "." + extension : name).getPath();
  }

  @Override
  public String getCacheDirectory() {
    final File root = CachePolicy.cacheRoot();
    // Without an application context there is no root, and the directory is "".
    return root != null ? new File(root, "audio").getPath() : "";
  }

  @Override
  public void setListener(final CacheLoader.StatusListener listener) {
    this.listener = listener;
  }

  @Override
  public CacheItem getItem(final String fromURI) {
    final CacheItem item = fromURI != null ? items.get(fromURI) : null;
    // The empty item is new on each call, so anything set on it is not kept.
    return item != null ? item : CacheItem.empty();
  }

  @Override
  public void setProgress(final String uri, final int progress) {
    item(uri).progress = progress;
  }

  @Override
  public void setProgressAndStatus(final String uri, final int progress,
                                   final CacheItem.Status status) {
    // Progress is set before the status, so the listener already sees the new progress.
    setProgress(uri, progress);
    setStatus(uri, status);
  }

  @Override
  public void setStatus(final String uri, final CacheItem.Status status) {
    final CacheItem item = item(uri);
    if (item.status != status) {
      item.status = status;
      // Read once into a local, so a setListener call from another thread between the check and
      // the call cannot leave a null to call.
      final CacheLoader.StatusListener current = this.listener;
      if (current != null) {
        current.onStatusChanged(uri, status);
      }
    }
  }

  @Override
  public void setFilePath(final String uri, final String filePath) {
    item(uri).filePath = filePath;
  }

  @Override
  public void setDownloaded(final String uri, final boolean downloaded) {
    item(uri).downloaded = downloaded;
  }

  /** File form used by AudioCacheSaver; read back by read. */
  void write(final DataOutputStream out) throws IOException {
    // A snapshot keeps the count written equal to the entries written while other threads change
    // the map.
    final Map<String, CacheItem> copy = new HashMap<>(items);
    out.writeInt(copy.size());
    for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
      final CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.filePath);
      out.writeBoolean(item.downloaded);
      // The status goes as its enum name and is read back with valueOf, so renaming a constant
      // makes older files fail to load.
      out.writeUTF(item.status.name());
      out.writeInt(item.progress);
    }
  }

  static AudioCacheMap read(final DataInputStream in) throws IOException {
    final AudioCacheMap map = new AudioCacheMap();
    // A count of zero or less gives an empty map; a repeated uri reuses its item, so the later
    // values win.
    for (int count = in.readInt(); count > 0; count--) {
      final CacheItem item = map.item(in.readUTF());
      item.filePath = in.readUTF();
      item.downloaded = in.readBoolean();
      item.status = CacheItem.Status.valueOf(in.readUTF());
      item.progress = in.readInt();
    }
    return map;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    final Map<String, CacheItem> copy = new HashMap<>(items);
    dest.writeInt(copy.size());
    for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
      final CacheItem item = entry.getValue();
      dest.writeString(entry.getKey());
      dest.writeString(item.filePath);
      // Stored as 1 or 0 and read back as != 0.
      dest.writeInt(item.downloaded ? 1 : 0);
      dest.writeString(item.status.name());
      dest.writeInt(item.progress);
    }
  }

  public static final Parcelable.Creator<AudioCacheMap> CREATOR =
      new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
          final AudioCacheMap map = new AudioCacheMap();
          for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readString());
            item.filePath = in.readString();
            item.downloaded = in.readInt() != 0;
            item.status = CacheItem.Status.valueOf(in.readString());
            item.progress = in.readInt();
          }
          return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
          return new AudioCacheMap[size];
        }
      };
}
