package com.ellelor.minionfunnyringtones;

import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the stats page "7.html" of a live stream's (Shoutcast) server. Its body holds
 * "current listeners,online status,peak listeners,max listeners,unique listeners,bitrate,song
 * title"; the title may itself contain commas. On the UI thread the callback gets onStatus (the
 * HTTP status code, -1 when the page can't be read, -3 when it can't be parsed), then
 * onMetadataLoaded (TrackMetadata.empty() after a failure).
 */
public class MetadataLoadTask extends TrackInfoTask<String, Void, TrackMetadata> {
  public interface Callback {
    void onMetadataLoaded(TrackMetadata metadata);

    void onStatus(String url, int statusCode);
  }

  private final Callback callback;
  private String url;
  private int statusCode;

  public MetadataLoadTask(Callback callback) {
    this.callback = callback;
  }

  @Override
  protected TrackMetadata doInBackground(String... urls) {
    url = urls[0];
    String page;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // Shoutcast servers send the stream instead of the page to clients that are not browsers.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      statusCode = connection.getResponseCode();
      if (statusCode != HttpURLConnection.HTTP_OK) {
        statusCode = -1;
        return TrackMetadata.empty();
      }
      Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
      StringBuilder text = new StringBuilder();
      char[] buffer = new char[4096];
      int count;
      while ((count = reader.read(buffer)) != -1) {
        text.append(buffer, 0, count);
      }
      reader.close();
      page = text.toString();
    } catch (IOException | RuntimeException e) {
      statusCode = -1;
      return TrackMetadata.empty();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    TrackMetadata metadata = parse(page);
    if (metadata == null) {
      statusCode = -3;
      return TrackMetadata.empty();
    }
    return metadata;
  }

  private static TrackMetadata parse(String page) {
    String lower = page.toLowerCase();
    int start = lower.indexOf("<body>");
    int end = lower.indexOf("</body>", start);
    if (start < 0 || end < 0) {
      return null;
    }
    String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    TrackMetadata metadata = new TrackMetadata();
    try {
      metadata.currentListeners = Integer.parseInt(fields[0].trim());
      metadata.onlineStatus = Integer.parseInt(fields[1].trim());
      metadata.peakListeners = Integer.parseInt(fields[2].trim());
      metadata.maxListeners = Integer.parseInt(fields[3].trim());
      metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
      metadata.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      return null;
    }
    // The server escapes the title as HTML ("&amp;" for "&").
    metadata.songTitle = Html.fromHtml(fields[6]).toString().trim();
    return metadata;
  }

  @Override
  protected void onPostExecute(TrackMetadata metadata) {
    callback.onStatus(url, statusCode);
    callback.onMetadataLoaded(metadata);
  }
}
