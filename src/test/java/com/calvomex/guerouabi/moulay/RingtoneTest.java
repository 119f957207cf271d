/*
 * Sends SetRingtoneService a request naming an audio item and a sound type, then checks the result
 * where the platform keeps it: the system setting for that type, the media store entry it points
 * to and the bytes behind it. Each request goes through Host.pump, which delivers the start intent
 * and, for an IntentService, waits for its worker. The constructor gives every test a fresh
 * process and a receiver that records the service's RINGTONE_SET and ERROR broadcasts in order.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService as its intent uses it: an asset or a cached file becomes the default sound
 * of its type; a live stream or a missing file is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
   /**
    * Prefix of the service's extras and broadcast actions.
    */
   private static final String PREFIX = "com.calvomex.guerouabi.moulay.SetRingtoneService.";

   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> broadcasts = new ArrayList<>();

   /**
    * JUnit builds a new instance for each test, so each test gets its own list and receiver.
    */
   public RingtoneTest()
   {
      // Cleared first so the receiver is registered on the LocalBroadcastManager instance the
      // service will use.
      Host.freshProcess();
      IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
      filter.addAction(PREFIX + "ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            // Records the action without the prefix, as RINGTONE_SET or ERROR.
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
         }
      }, filter);
   }

   private void setSound(AudioItem item, int type)
   {
      // The type values used here, 1 for ringtone, 2 for notification and 4 for alarm, are
      // RingtoneManager's type constants, as the tests pair them.
      app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra(PREFIX + "AUDIO_ITEM", item)
            .putExtra(PREFIX + "AUDIO_FOLDER", (String)null)
            .putExtra(PREFIX + "RINGTONE_TYPE", type));
      Host.pump();
   }

   /** The default of the setting: a media store entry of its kind in the folder; returns its bytes. */
   private byte[] defaultSound(String setting, String column, String directory) throws Exception
   {
      // The setting holds a content URI, and the entry behind it must be flagged in the given
      // column and stored directly in that directory of external storage.
      Uri uri = Uri.parse(Settings.System.getString(app.getContentResolver(), setting));

      try (Cursor entry = app.getContentResolver().query(uri, new String[] {column, MediaStore.MediaColumns.DATA}, null, null, null))
      {
         assertTrue(entry.moveToFirst());
         // Column 0 is the kind flag asked for; column 1 is the file path.
         assertEquals(1, entry.getInt(0));
         assertEquals(new File(Environment.getExternalStorageDirectory(), directory), new File(entry.getString(1)).getParentFile());
      }

      // The bytes are read through the resolver, so they come from the copy the setting points to
      // and not from the source.
      try (InputStream in = app.getContentResolver().openInputStream(uri))
      {
         return(in.readAllBytes());
      }
   }

   private byte[] asset(String name) throws Exception
   {
      try (InputStream in = app.getAssets().open(name))
      {
         return(in.readAllBytes());
      }
   }

   @Test
   public void assetBecomesTheNotificationSound() throws Exception
   {
      // Type 2 selects the notification sound.
      setSound(new AudioItem("first_light.wav", "First Light", "", AudioItem.StreamType.ASSET), 2);

      assertArrayEquals(asset("first_light.wav"), defaultSound(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));
      assertEquals("[RINGTONE_SET]", broadcasts.toString());
   }

   @Test
   public void ringtoneAndAlarmTypesSetTheirOwnDefaults() throws Exception
   {
      setSound(new AudioItem("river_song.wav", "River Song", "", AudioItem.StreamType.ASSET), 1);
      byte[] ringtone = defaultSound(Settings.System.RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, Environment.DIRECTORY_RINGTONES);
      setSound(new AudioItem("evening_bells.wav", "Evening Bells", "", AudioItem.StreamType.ASSET), 4);
      byte[] alarm = defaultSound(Settings.System.ALARM_ALERT, MediaStore.Audio.AudioColumns.IS_ALARM, Environment.DIRECTORY_ALARMS);

      assertArrayEquals(asset("river_song.wav"), ringtone);
      assertArrayEquals(asset("evening_bells.wav"), alarm);
      // Setting the ringtone and the alarm leaves the notification setting untouched.
      assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
      assertEquals("[RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
   }

   @Test
   public void cachedUrlTrackIsCopiedFromTheCache() throws Exception
   {
      String url = "http://localhost:8090/sample.wav";
      AudioCacheMap.context = app;
      // A cache map with one entry: the URL maps to a file of four known bytes and is marked as
      // cached.
      AudioCacheMap map = new AudioCacheMap(null);
      File cached = new File(map.newCachePath(url));
      cached.getParentFile().mkdirs();
      Files.write(cached.toPath(), new byte[] {1, 2, 3, 4});
      map.setCachePath(url, cached.getPath());
      map.setInCache(url, true);
      // Registration makes the map reachable from AudioCacheService, where the cached copy of the
      // URL can be found.
      AudioCacheService.registerCacheMap("audio_cache.dat", map);

      setSound(new AudioItem(url, "Download Sample", "", AudioItem.StreamType.URL), 2);

      // The new default holds exactly the four cached bytes.
      assertArrayEquals(new byte[] {1, 2, 3, 4}, defaultSound(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS));

      // The cached file gone: refused.
      cached.delete();
      // The ringtone type is used this time, so the refusal shows as an unset ringtone setting
      // instead of being masked by the earlier notification.
      setSound(new AudioItem(url, "Download Sample", "", AudioItem.StreamType.URL), 1);
      assertEquals("[RINGTONE_SET, ERROR]", broadcasts.toString());
      assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
   }

   @Test
   public void liveStreamIsRefusedAndDefaultsStay() throws Exception
   {
      // Refused with an ERROR broadcast.
      setSound(new AudioItem("http://localhost:8091/stream", "Live Radio", "", AudioItem.StreamType.LIVE), 2);

      assertEquals("[ERROR]", broadcasts.toString());
      assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
      // The external audio table is empty, so no media store entry was made for the refused item.
      assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
   }
}
