package com.ellelor.minionfunnyringtones;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One entry of a playlist. uri is an asset name (relative to Playlist.audioFolder) or a URL.
 */
public class AudioItem implements Parcelable {
  public String uri;
  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public TrackType trackType = TrackType.FILE;

  AudioItem() {
  }

  AudioItem(String uri, String title, String description, TrackType trackType) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.trackType = trackType;
  }

  /** The "no item" instance: empty texts, so it matches no real item. */
  public static AudioItem empty() {
    return new AudioItem("", "", "", TrackType.FILE);
  }

  /** Null-safe isSameItem; two nulls are the same. */
  public static boolean areSame(AudioItem a, AudioItem b) {
    return a == b || (a != null && a.isSameItem(b));
  }

  public boolean isSameItem(AudioItem other) {
    return other != null && Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
        && trackType == other.trackType;
  }

  public boolean isWebLink() {
    return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
  }

  /** A web file can be downloaded; a live stream never ends, so it cannot. */
  public boolean isDownloadable() {
    return isWebLink() && !trackType.isLiveStream();
  }

  /** A uri without a scheme names an asset of the APK. */
  public boolean isAssetFile() {
    return uri != null && !uri.isEmpty() && Uri.parse(uri).getScheme() == null;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    out.writeString(uri);
    out.writeString(title);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(description);
    out.writeString(trackType.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem();
      item.uri = in.readString();
      item.title = in.readString();
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.description = in.readString();
      item.trackType = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
