/*
 * onHandleIntent reads the AUDIO_ITEM, AUDIO_FOLDER and RINGTONE_TYPE extras, whose keys all start
 * with PREFIX. It maps the type to a public folder and a MediaStore flag column and copies the
 * asset there. It then swaps any old MediaStore row for that path for a new one and makes the new
 * row the default. The reply action starts as ERROR and turns into RINGTONE_SET only after the
 * default was set, so an exception or a null insert still ends in one ERROR broadcast.
 */
package com.ellelor.minionfunnyringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an asset sound to the public Ringtones, Notifications or Alarms folder, registers the copy
 * in MediaStore's audio table and makes it the default sound of that type. Answers with a
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
   private static final String TAG = "SetRingtoneService";
   private static final String PREFIX = "com.ellelor.minionfunnyringtones.SetRingtoneService.";

   public SetRingtoneService()
   {
      super(TAG);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      String action = PREFIX + "ERROR";
      try
      {
         AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
         String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
         // A missing extra gives 0, which matches no case below and ends in the
         // IllegalArgumentException, so the reply is ERROR.
         int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", 0);
         String dirName;
         String flag;
         switch (type)
         {
            case RingtoneManager.TYPE_RINGTONE:
               dirName = Environment.DIRECTORY_RINGTONES;
               flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
               break;
            case RingtoneManager.TYPE_NOTIFICATION:
               dirName = Environment.DIRECTORY_NOTIFICATIONS;
               flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
               break;
            case RingtoneManager.TYPE_ALARM:
               dirName = Environment.DIRECTORY_ALARMS;
               flag = MediaStore.Audio.AudioColumns.IS_ALARM;
               break;
            default:
               throw new IllegalArgumentException("Invalid type: " + type);
         }
         // Example: folder "sounds" and uri "a.mp3" read the asset "sounds/a.mp3"; a null or empty
         // folder reads "a.mp3" from the asset root.
         String assetPath = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
         File dir = Environment.getExternalStoragePublicDirectory(dirName);
         dir.mkdirs();
         // Only the file name of the uri is kept, so same-named sounds from different asset
         // folders are written to the same public file.
         File file = new File(dir, new File(item.uri).getName());
         try (InputStream in = getAssets().open(assetPath); OutputStream out = new FileOutputStream(file))
         {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
               out.write(buffer, 0, count);
            }
         }

         // An entry left by an earlier copy to the same path is replaced.
         String path = file.getAbsolutePath();
         getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
               MediaStore.MediaColumns.DATA + "=?", new String[]{path});
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.DATA, path);
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
         // Only the flag of the chosen type is set true.
         values.put(flag, true);
         // null means the media provider refused the entry (or there is none).
         Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
         if (uri != null)
         {
            // Reached only with a row Uri; the action changes after this call, so a throw here
            // still replies ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
         }
      }
      catch (IOException | RuntimeException e)
      {
         // IO and runtime failures, including a null item or a bad type, are logged and leave the
         // ERROR action in place.
         Log.w(TAG, "Could not set sound", e);
      }
      Intent broadcast = new Intent(action);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(broadcast);
   }
}
