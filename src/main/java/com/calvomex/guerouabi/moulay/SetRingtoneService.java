package com.calvomex.guerouabi.moulay;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the default ringtone, notification or alarm sound (RingtoneManager's types 1, 2
 * and 4): copies its audio, an asset under the playlist's folder or the offline cache's file, into
 * the shared folder for that type through the media store, registered as that kind of sound, and
 * makes it the default. Broadcasts RINGTONE_SET, or ERROR when the track has no file to copy
 * (a live stream, a URL track that is not cached, a missing file).
 */
public class SetRingtoneService extends IntentService
{
   private static final String PREFIX = "com.calvomex.guerouabi.moulay.SetRingtoneService.";
   private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
   private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
   private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
   private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
   private static final String BROADCAST_ERROR = PREFIX + "ERROR";

   public SetRingtoneService()
   {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      boolean done = false;

      if (intent != null)
      {
         AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
         String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
         int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

         try
         {
            done = (item != null  &&  !item.stream.isLive()  &&  setSound(item, folder, type));
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
      result.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).sendBroadcast(result);
   }

   private boolean setSound(AudioItem item, String folder, int type) throws IOException
   {
      String sourcePath;
      InputStream in;

      if (item.isAsset())
      {
         // Folder "music" and URL "a.mp3" open the asset "music/a.mp3", as the activity does.
         sourcePath = (folder != null  &&  folder.length() > 0 ? folder + "/" + item.url : item.url);
         in = getAssets().open(sourcePath);
      }
      else
      {
         AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");

         if (cacheMap == null  ||  !cacheMap.isInCache(item.url))
            return(false);

         sourcePath = cacheMap.getCachePath(item.url);
         in = new FileInputStream(sourcePath);
      }

      try
      {
         String directory = Environment.DIRECTORY_RINGTONES;

         if (type == RingtoneManager.TYPE_NOTIFICATION)
            directory = Environment.DIRECTORY_NOTIFICATIONS;
         else if (type == RingtoneManager.TYPE_ALARM)
            directory = Environment.DIRECTORY_ALARMS;

         String name = AudioCacheService.getFileName(sourcePath);
         ContentValues values = new ContentValues();
         values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
         values.put(MediaStore.MediaColumns.TITLE, item.title);
         values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1)));
         values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
         values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
         values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
         values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

         // From Android 10 the media store places the copy in the shared folder; before, it is
         // told the file's path there.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
         else
         {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
         }

         Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

         if (uri == null)
            return(false);

         OutputStream out = getContentResolver().openOutputStream(uri);

         try
         {
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) > 0)
               out.write(buffer, 0, count);
         }
         finally
         {
            out.close();
         }

         RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      }
      finally
      {
         in.close();
      }

      return(true);
   }
}
