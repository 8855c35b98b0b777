/*
 * Opens the Audio195048 soundboard, picks notification, alarm and share entries from its row
 * context menu, and checks what SetRingtoneService did. The checks cover the media row, the file
 * in the public folder, the default sound and the broadcasts. Permissions are arranged first with
 * permit, and menu choices go straight to the activity. The service intents the activity starts
 * are then replayed by runService, because Robolectric only records them. MediaTable answers the
 * media authority from an in-memory SQLite audio table.
 */
package com.ellelor.minionfunnyringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
  private static final String SRS = "com.ellelor.minionfunnyringtones.SetRingtoneService.";
  private Application app;
  private Audio195048 activity;

  /** The phone's media provider keeps MediaStore's audio table; Robolectric has none, so this plays its part. */
  public static class MediaTable extends ContentProvider {
    private SQLiteDatabase db;

    @Override public boolean onCreate() {
      // A null path gives an in-memory database that lasts as long as this provider instance.
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
          + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER)");
      return true;
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
      // The new row id is appended to the insert URI, so the returned URI addresses exactly that
      // row.
      return ContentUris.withAppendedId(uri, db.insertOrThrow("audio", null, values));
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
      // The caller's selection is ignored: every query looks up the one row whose id ends the URI.
      return db.query("audio", columns, "_id=?", new String[] {String.valueOf(ContentUris.parseId(uri))}, null, null, null);
    }
    @Override public int delete(Uri uri, String where, String[] args) {
      return db.delete("audio", where, args);
    }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
      // Updates change nothing and report zero rows.
      return 0;
    }
    @Override public String getType(Uri uri) {
      return null;
    }
  }

  @Before
  public void openSoundboard() throws Exception {
    app = new Host().app;
    // Saving into public folders needs external storage reported as mounted.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Registered under the media authority, which MediaStore's audio URIs use.
    Robolectric.buildContentProvider(MediaTable.class).create("media");
    activity = Robolectric.buildActivity(Audio195048.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void permit(boolean writeSettings, boolean storage) {
    // WRITE_SETTINGS is an app op rather than a runtime permission, so its mode is set for this
    // uid and package; ERRORED counts as not granted.
    AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    if (storage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    else shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /** Chooses a context-menu entry of a row: the group id is the action, the item id the row. */
  private void choose(int group, int row) {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    activity.onContextItemSelected(item);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Hands the intents started for SetRingtoneService to it and waits for its worker. */
  private int runService() {
    int started = 0;
    // Each started intent is taken off the queue, including intents for other services, which are
    // skipped and so lost.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (!SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) continue;
      // A fresh service is created for each intent and given increasing start ids. Idling every
      // looper lets its background work and posted results finish before the service is destroyed.
      ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create();
      service.get().onStartCommand(intent, 0, ++started);
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
      service.destroy();
    }
    // How many SetRingtoneService intents were handled; 0 when the activity started none.
    return started;
  }

  private boolean broadcast(String action) {
    for (Intent intent : shadowOf(app).getBroadcastIntents()) {
      // Only broadcasts that carry CATEGORY_DEFAULT count.
      if (action.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_DEFAULT)) return true;
    }
    return false;
  }

  private void assertDefaultIsAsset(int type, String flag, String folder, int row) throws Exception {
    // The default URI must point into the external audio table that MediaTable serves.
    Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
    String asset = app.getResources().getStringArray(R.array.Audio195048_track_files)[row];
    String title = app.getResources().getStringArray(R.array.Audio195048_track_titles)[row];
    // Reads the row's file path, title and the given type flag, and opens the asset of the same
    // row for comparison.
    try (Cursor row0 = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
        MediaStore.MediaColumns.TITLE, flag}, null, null, null); InputStream in = app.getAssets().open(asset)) {
      assertTrue(uri.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
      assertTrue(row0.moveToFirst());
      File file = new File(row0.getString(0));
      // The file lands directly in the public folder for that sound type.
      assertEquals(Environment.getExternalStoragePublicDirectory(folder), file.getParentFile());
      assertEquals(title, row0.getString(1));
      // The type flag column, such as is_alarm, must be 1.
      assertEquals(1, row0.getInt(2));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      in.transferTo(bytes);
      // The saved file holds exactly the asset's bytes.
      assertArrayEquals(bytes.toByteArray(), Files.readAllBytes(file.toPath()));
    }
  }

  @Test
  public void notificationAndAlarmBecomeDefaultsHoldingTheAssetBytes() throws Exception {
    permit(true, true);
    // Group 2 on row 0 asks for a notification sound and group 3 on row 2 for an alarm; each
    // starts one service intent.
    choose(2, 0);
    choose(3, 2);
    assertEquals(2, runService());
    assertDefaultIsAsset(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 0);
    assertDefaultIsAsset(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS, 2);
    assertTrue(broadcast(SRS + "RINGTONE_SET"));
  }

  @Test
  public void missingAssetBroadcastsError() {
    // A hand-built intent names an asset that does not exist, without going through the menu.
    Intent intent = new Intent(app, SetRingtoneService.class)
        .putExtra(SRS + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", TrackType.FILE))
        .putExtra(SRS + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
    app.startService(intent);
    assertEquals(1, runService());
    assertTrue(broadcast(SRS + "ERROR"));
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void withoutWriteSettingsTheDialogExplainsAndNothingIsSet() {
    permit(false, true);
    choose(2, 0);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    // The dialog's message is the write-settings request string, and the service count below shows
    // nothing was started.
    assertEquals(app.getString(R.string.write_settings_permission_request), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    assertEquals(0, runService());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
  }

  @Test
  public void deniedStoragePermissionSetsNothing() {
    permit(true, false);
    choose(3, 1);
    // The request code comes from the activity's own permission request, so the denial reaches the
    // handler that asked.
    int code = shadowOf(activity).getLastRequestedPermission().requestCode;
    activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_DENIED});
    assertEquals(0, runService());
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
  }

  @Test
  public void shareCarriesTheRowTitle() {
    // Group 4 shares row 1, whose title is Giggle.
    choose(4, 1);
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("text/plain", share.getType());
    assertEquals(app.getString(R.string.listening_to, "Giggle"), share.getStringExtra(Intent.EXTRA_TEXT));
  }
}
