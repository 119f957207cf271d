/*
 * Each test starts a loopback HttpServer that serves a fixed 40000-byte body. It then opens the
 * screen through Host, points the playlist's cacheable tracks at that server, and drives the cache
 * from that row's context menu. A local broadcast receiver collects STATUS_CHANGE extras into
 * states and ERROR messages into errors. The assertions check the order of those states and the
 * files left on disk. AsyncTasks are made to run on the calling thread, so a download started from
 * a menu choice can finish before the next step.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertArrayEquals;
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
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.calvomex.guerouabi.moulay.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * The offline cache as a user works it: a URL track downloaded from its row's context menu off a
 * loopback server, cancelled, deleted, failing and refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest
{
   /**
    * The name under which AudioCacheService registers and saves its map. map() and the restart and
    * save tests read it by this name.
    */
   private static final String CACHE = "audio_cache.dat";

   private final Application app = RuntimeEnvironment.getApplication();
   private final byte[] audio = new byte[40000];
   /**
    * Status extras in the order they arrive. Tests compare the whole list, or only its last entry
    * after earlier actions.
    */
   private final List<String> states = Collections.synchronizedList(new ArrayList<String>());
   private final List<String> errors = new ArrayList<>();
   private HttpServer server;
   /**
    * Volatile because the server's pool threads increment it while the test thread reads it.
    */
   private volatile int hits;
   private Host host;
   private String url;

   private final BroadcastReceiver receiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Only actions ending in ERROR carry a message. Every other action that passes the filter
         // is a status change.
         if (intent.getAction().endsWith("ERROR"))
            errors.add(intent.getStringExtra("com.calvomex.guerouabi.moulay.extra.ERROR_MESSAGE"));
         else
            states.add(intent.getStringExtra("com.calvomex.guerouabi.moulay.extra.STATUS"));
      }
   };

   @Before
   public void setUp() throws IOException
   {
      // The fixed seed 7 makes the body the same on every run, so a cached file can be compared
      // byte for byte.
      new Random(7).nextBytes(audio);
      // AsyncTasks run on the thread that executes them.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Port 0 lets the system choose a free port. point() reads it back through getAddress.
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      // /slow.wav sends a chunk every 50 ms, for up to 20 s.
      server.createContext("/", exchange ->
      {
         hits++;
         String path = exchange.getRequestURI().getPath();
         boolean slow = path.equals("/slow.wav");

         exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
         // /missing.wav gets a 404 with length -1, which means no body. Every other path gets a
         // 200 and the full 40000 bytes, typed text/html when the path ends in .html and audio/wav
         // otherwise.
         exchange.sendResponseHeaders(path.equals("/missing.wav") ? 404 : 200, path.equals("/missing.wav") ? -1 : audio.length);

         try (OutputStream out = exchange.getResponseBody())
         {
            // For /slow.wav the step is 100 bytes, so 40000 / 100 = 400 chunks at 50 ms each take
            // about 20 s. Other paths write the whole body in one pass, and /missing.wav writes
            // nothing.
            for (int i = 0;  i < audio.length  &&  !path.equals("/missing.wav");  i += slow ? 100 : audio.length)
            {
               out.write(audio, i, Math.min(slow ? 100 : audio.length, audio.length - i));
               out.flush();

               if (slow)
                  Thread.sleep(50);
            }
         }
         catch (IOException | InterruptedException e)
         {
            // the client went away
         }
      });
      // A pool, so a slow response still running does not hold up later requests.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();

      IntentFilter filter = new IntentFilter("com.calvomex.guerouabi.moulay.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.calvomex.guerouabi.moulay.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      Host.freshProcess();
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
   }

   @After
   public void tearDown()
   {
      server.stop(0);
   }

   /** Opens the screen and points its URL track at the loopback server's path. */
   private void start(String path)
   {
      host = Host.start();
      point(path);
   }

   private void point(String path)
   {
      url = "http://127.0.0.1:" + server.getAddress().getPort() + path;

      // Only cacheable items are pointed at the server, so the row that row() finds is the URL
      // track.
      for (AudioItem item : ((PlaylistAdapter)host.activity.recyclerView.getAdapter()).playlist.items)
      {
         if (item.isCacheable())
            item.url = url;
      }
   }

   private int row()
   {
      Playlist playlist = ((PlaylistAdapter)host.activity.recyclerView.getAdapter()).playlist;

      for (int i = 0;  i < playlist.size();  i++)
      {
         if (url.equals(playlist.getItemUrl(i)))
            return i;
      }
      return -1;
   }

   /** Long-presses the URL track's row and picks the entry titled title, if the menu offers it. */
   private boolean choose(int title)
   {
      ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);

      // createContextMenu goes through the ViewHolder's listener to onCreatePlaylistContextMenu,
      // which fills the menu as a long-press would.
      host.activity.recyclerView.findViewHolderForAdapterPosition(row()).itemView.createContextMenu(menu);

      for (int i = 0;  i < menu.size();  i++)
      {
         MenuItem item = menu.getItem(i);

         // Entries are matched by their title string. Returning false when no entry matches lets
         // tests check that an entry has left the menu.
         if (item.getTitle().toString().equals(host.activity.getString(title)))
            return host.activity.onContextItemSelected(item);
      }
      return false;
   }

   private AudioCacheMap map()
   {
      return AudioCacheService.getCacheMap(CACHE);
   }

   @Test
   public void downloadFromRowMenuKeepsFileAcrossRestart() throws Exception
   {
      start("/song.wav");
      states.clear();

      assertTrue(choose(R.string.audio_context_menu_download));
      // The user leaves the screen while the download runs.
      host.finish();

      // The list is exactly these three states because it was cleared after start. The download
      // still reaches DOWNLOADED after the screen has finished.
      assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
      String path = map().getCachePath(url);
      // The cached copy lies under the app's external files directory and matches the served bytes
      // exactly.
      assertTrue(path.startsWith(app.getExternalFilesDir(null).getPath()));
      assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
      assertTrue(app.getFileStreamPath(CACHE).exists());

      // The app restarts: the cache service ends too, and nothing stays in memory.
      Host.service(AudioCacheService.class).onDestroy();
      Host.pump();
      // Clearing the registered map and, next, Host's static services map by reflection means the
      // restarted screen builds new services that load the map from the saved file.
      AudioCacheService.registerCacheMap(CACHE, null);
      ReflectionHelpers.<Map<?, ?>>getStaticField(Host.class, "services").clear();
      start("/song.wav");

      assertEquals(CacheState.DOWNLOADED, map().getItemState(url));
      assertEquals(path, map().getCachePath(url));
      // Downloading it again finds the copy, and the download notification goes.
      assertTrue(choose(R.string.audio_context_menu_download));
      assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
      assertTrue(choose(R.string.audio_context_menu_delete_download));
   }

   @Test
   public void downloadAndPlayPlaysTheCachedCopy()
   {
      // Every media source is reported as 5000 ms long with no preparation delay, so playback can
      // start without a real file.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
      start("/song.wav");

      assertTrue(choose(R.string.audio_context_menu_download_and_play));
      Host.pump();

      AudioService service = Host.service(AudioService.class);
      assertTrue(map().isInCache(url));
      assertEquals(AudioService.PlaybackState.Playing, service.getState());
      assertEquals(url, service.getCurrentItem().url);
      // The item playing is the URL track, and isStreaming is false once it is in the cache.
      assertFalse(service.isStreaming());
   }

   @Test
   public void cancelAndDeleteLeaveNothingInCache() throws Exception
   {
      start("/slow.wav");
      choose(R.string.audio_context_menu_download);
      shadowOf(Looper.getMainLooper()).idle();
      // The host starts the download and the screen stays live while it runs.
      Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);

      // Polls for up to 500 * 10 ms = 5 s, idling the main looper so broadcasts get delivered,
      // until DOWNLOADING appears. The slow server is still sending at that point.
      for (int i = 0;  i < 500  &&  !states.contains("DOWNLOADING");  i++)
      {
         Thread.sleep(10);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // The path is read while the item is still in the map, so the test can check afterwards that
      // the file is gone.
      String path = map().getCachePath(url);
      assertTrue(choose(R.string.audio_context_menu_cancel_download));
      Host.pump();

      assertEquals("CANCELLED", states.get(states.size() - 1));
      assertFalse(map().isInCache(url));
      assertFalse(new File(path).exists());
      // Once the download is cancelled, the menu no longer offers a cancel entry.
      assertFalse(choose(R.string.audio_context_menu_cancel_download));

      // Downloaded in full, then deleted: the file goes and the track is ready to download again.
      server.createContext("/slow.wav", exchange ->
      {
         exchange.sendResponseHeaders(200, audio.length);
         exchange.getResponseBody().write(audio);
         exchange.close();
      });
      choose(R.string.audio_context_menu_download);
      Host.pump();
      // The new download writes to the same path that was recorded before the cancel.
      assertTrue(new File(path).exists());

      assertTrue(choose(R.string.audio_context_menu_delete_download));
      Host.pump();

      assertFalse(new File(path).exists());
      assertEquals(CacheState.READY, map().getItemState(url));
      assertFalse(map().isInCache(url));
      assertFalse(choose(R.string.audio_context_menu_delete_download));
   }

   @Test
   public void missingFileOrWebPageErrsAndNoNetworkRefuses()
   {
      start("/missing.wav");
      choose(R.string.audio_context_menu_download);
      Host.pump();

      assertEquals("ERROR", states.get(states.size() - 1));
      // The error message carries the HTTP status the server sent.
      assertTrue(errors.get(errors.size() - 1).contains("404"));
      assertFalse(map().isInCache(url));

      // A web page in place of the audio is refused, and no file is kept.
      point("/page.html");
      choose(R.string.audio_context_menu_download);
      Host.pump();

      assertEquals("ERROR", states.get(states.size() - 1));
      assertTrue(errors.get(errors.size() - 1).contains("text/html"));
      assertFalse(map().isInCache(url));
      // No file is left at the path this URL's download would be written to.
      assertFalse(new File(map().newCachePath(url)).exists());

      // With no network the download is refused: nothing is queued or fetched.
      shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      states.clear();
      // Reset so that an assertion of 0 shows the server was never contacted.
      hits = 0;
      choose(R.string.audio_context_menu_download);
      Host.pump();

      assertEquals(Collections.emptyList(), states);
      assertEquals(0, hits);
      assertTrue(shadowOf(Host.service(AudioCacheService.class)).isForegroundStopped());
   }

   @Test
   public void anotherCacheFileLoadsAgainAndAChangeDuringASaveIsSavedNext() throws Exception
   {
      start("/song.wav");
      AudioCacheService service = Host.service(AudioCacheService.class);
      Intent load = new Intent("com.calvomex.guerouabi.moulay.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
      Intent save = new Intent("com.calvomex.guerouabi.moulay.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);

      // Writes the current map under other.dat, so the LOAD_CACHE intent has a file to read.
      AudioCacheService.saveCache("other.dat", map());
      load.putExtra("com.calvomex.guerouabi.moulay.extra.FILENAME", "other.dat");
      app.startService(load);
      Host.pump();
      AudioCacheMap loaded = AudioCacheService.getCacheMap("other.dat");
      app.startService(load);
      Host.pump();
      // Loading the same file a second time registers a new map object, not the one already
      // loaded.
      assertNotSame(loaded, AudioCacheService.getCacheMap("other.dat"));

      // The saver has written the file, and its result waits on the main thread when the item
      // changes.
      app.startService(save);
      Host.deliver(shadowOf(app).getNextStartedService(), 1);
      Host.deliver(shadowOf(app).getNextStartedService(), 2);
      Thread.sleep(5);
      service.setItemStatus(url, CacheState.STOPPED);
      Host.pump();
      // With ONLY_IF_CHANGED, this save writes only if there is a change. The STOPPED status set
      // while the first save was finishing still counts as one.
      app.startService(save.putExtra("com.calvomex.guerouabi.moulay.extra.ONLY_IF_CHANGED", true));
      Host.pump();

      // Reads the saved file directly, not the map in memory, to see what was actually written.
      assertEquals(CacheState.STOPPED, AudioCacheMap.load(app.getFileStreamPath(CACHE)).getItemState(url));
   }
}
