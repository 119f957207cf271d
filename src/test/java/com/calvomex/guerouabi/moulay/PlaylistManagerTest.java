/*
 * Checks the playlist manager through the broadcasts it sends, the file it writes and the playlist
 * the screen ends up showing. listen resets the process statics through Host.freshProcess and
 * registers a receiver that records each broadcast in heard, so a test can compare the whole
 * sequence as one string. Most tests start and finish screens through Host; the last one drives
 * the manager service directly and holds its worker looper to order a load against a cancel.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Action prefix shared by the manager's broadcasts and requests: broadcasts add "broadcast."
    * and requests add "action.".
    */
   private static final String PREFIX = "com.calvomex.guerouabi.moulay.Audio502742.PlaylistManager.";
   private static final String FILENAME = "Audio502742_playlist.json";

   private final Application app = RuntimeEnvironment.getApplication();
   /** The manager's broadcasts, as "ACTION" or "ACTION STATUS". */
   private final List<String> heard = new ArrayList<>();

   @Before
   public void listen()
   {
      IntentFilter filter = new IntentFilter();

      // Runs before registering: freshProcess drops the LocalBroadcastManager instance, so a
      // receiver registered earlier would sit on an instance nothing sends through.
      Host.freshProcess();
      for (String action : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
         filter.addAction(PREFIX + "broadcast." + action);

      // An IntentFilter with no categories rejects any intent that carries one, so this lets
      // broadcasts with the default category match.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            String status = intent.getStringExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.STATUS");

            // Strips both prefixes, so an ERROR broadcast with status CANCELLED_LOADING is
            // recorded as "ERROR CANCELLED_LOADING".
            heard.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
         }
      }, filter);
   }

   private Playlist shownPlaylist(Audio502742 activity)
   {
      // The playlist object held by the list's adapter, which is what the user sees.
      return ((PlaylistAdapter)((RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist;
   }

   private static Intent managerIntent(String action, String filename)
   {
      // Explicit intent to the manager service, carrying the file name it should load or save.
      Intent intent = new Intent(PREFIX + "action." + action, null, RuntimeEnvironment.getApplication(), Audio502742_PlaylistManager.class);

      intent.putExtra("com.calvomex.guerouabi.moulay.PlaylistManager.extra.FILENAME", filename);
      return intent;
   }

   @Test
   public void firstStartExpandsAndSavesLaterStartsLoadTheFile()
   {
      Host first = Host.start();

      // On first start there is no file, so the load fails with NOT_FOUND and the playlist is then
      // expanded and saved.
      assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
      assertTrue(app.getFileStreamPath(FILENAME).exists());
      assertEquals(PlaylistStatus.SAVED, Audio502742_PlaylistManager.readStatus(app));
      assertEquals(5, shownPlaylist(first.activity).size());
      first.finish();
      heard.clear();

      // The second start finds the saved file and loads it without expanding again.
      Playlist loaded = shownPlaylist(Host.start().activity);

      assertEquals("PLAYLIST_LOADED", heard.get(0));
      assertFalse(heard.contains("PLAYLIST_EXPANDED"));
      assertEquals("Audio502742/playlist_941838_729038_502742", loaded.playlistId);
      assertEquals("Live Radio", loaded.getItem(4).title);
      assertTrue(loaded.getItem(4).stream.isLive());
   }

   @Test
   public void aFileOlderThanADayIsExpandedAgain() throws Exception
   {
      Host.start().finish();
      File file = app.getFileStreamPath(FILENAME);
      JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

      // A timestamp 25 * 60 * 60 * 1000 = 90,000,000 ms back is older than a day, so the next
      // start reports STALE and rebuilds.
      json.put("timestamp", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
      Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
      heard.clear();
      Host.start();

      assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
   }

   @Test
   public void refreshShowsProgressUntilTheListIsRebuilt()
   {
      Audio502742 activity = Host.start().activity;
      Menu menu = shadowOf(activity).getOptionsMenu();
      MenuItem refresh = menu.findItem(R.id.refresh);
      Playlist before = shownPlaylist(activity);

      // Called directly instead of through pump, so the expanded progress view can be checked
      // before the rebuild is delivered.
      activity.onOptionsItemSelected(refresh);
      assertTrue(refresh.isActionViewExpanded());

      // Delivering the refresh work collapses the progress view and swaps in a new playlist object
      // of the same size.
      Host.pump();
      assertFalse(refresh.isActionViewExpanded());
      assertNotSame(before, shownPlaylist(activity));
      assertEquals(5, shownPlaylist(activity).size());
   }

   @Test
   public void leavingSavesTheChosenModes() throws Exception
   {
      Host host = Host.start();

      // The clicks go straight to the screen's handler; the modes are then read back from the file
      // written when the screen finishes.
      host.activity.onClick(host.activity.findViewById(R.id.indicator_shuffle));
      host.activity.onClick(host.activity.findViewById(R.id.indicator_repeat));
      host.finish();

      Playlist.PlaylistFile file = new Playlist.PlaylistFile();

      file.load(app, FILENAME);
      // Builds a playlist from the saved file alone, so the modes checked come from disk and not
      // from the screen.
      Playlist saved = new Playlist(file, app, (byte)0);
      assertEquals(Playlist.ShuffleMode.SHUFFLE, saved.shuffleMode);
      assertEquals(Playlist.RepeatMode.ONE_TRACK, saved.repeatMode);
      assertEquals(5, saved.shuffledItems.size());
   }

   @Test
   public void cancelledLoadAndNamelessSaveReportErrors()
   {
      Audio502742_PlaylistManager manager = Host.service(Audio502742_PlaylistManager.class);

      // The IntentService's worker looper, read by reflection so the test can hold the queued
      // load.
      Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");

      // The cancel reaches the service while the load waits on its worker.
      shadowOf(worker).pause();
      // Start ids are passed by hand, and both intents reach onStartCommand before the paused
      // worker runs anything.
      manager.onStartCommand(managerIntent("LOAD", FILENAME), 0, 1);
      manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 2);
      shadowOf(worker).unPause();
      shadowOf(worker).idle();
      // Idling the worker runs the load after the cancel; pump then lets the broadcast it sent
      // reach the receiver.
      Host.pump();
      assertTrue(heard.contains("ERROR CANCELLED_LOADING"));

      heard.clear();
      // A save with an empty file name ends in ERROR_SAVING alone; id 3 follows the two ids used
      // above.
      Host.deliver(managerIntent("SAVE", ""), 3);
      Host.pump();
      assertEquals("[ERROR ERROR_SAVING]", heard.toString());
   }
}
