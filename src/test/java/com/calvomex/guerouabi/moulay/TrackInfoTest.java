/*
 * Robolectric tests that open Track info from a row's context menu and read the dialog the
 * activity shows. Live-row tests point the item's url at a loopback server before opening it. They
 * then poll with await, which idles the main looper between short sleeps so the background fetch's
 * results reach the UI. JUnit builds a new instance per test, so each test gets its own Host and
 * activity through the host field.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import shoutcast.ShoutcastServer;

/**
 * Track info from a row's context menu: an asset track, a live stream on the Shoutcast stand-in,
 * the stand-in stopped, a rotation, and Back on the progress dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
   private static final int ASSET_ROW = 0;
   /**
    * The live row, whose url each live test replaces before opening Track info.
    */
   private static final int LIVE_ROW = 4;

   private Host host = Host.start();

   /** Long-presses the row and picks Track info from the menu its adapter builds. */
   private void trackInfo(int row)
   {
      RecyclerView list = (RecyclerView)host.activity.findViewById(R.id.recycler);
      ContextMenuBuilder menu = new ContextMenuBuilder(host.activity);

      // Tall enough to lay out every row.
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
      // Layout creates and binds the row views; without it, findViewHolderForAdapterPosition gives
      // null for the row.
      list.layout(0, 0, 480, 4000);
      list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
      assertEquals(item(row).title, menu.getHeaderTitle().toString());
      // Track info is taken by position, so it must stay the menu's first item; the next line
      // checks its title.
      MenuItem info = menu.getItem(0);
      assertEquals("Track info", info.getTitle().toString());
      host.activity.onContextItemSelected(info);
   }

   private AudioItem item(int row)
   {
      RecyclerView list = (RecyclerView)host.activity.findViewById(R.id.recycler);

      return(((PlaylistAdapter)list.getAdapter()).playlist.getItem(row));
   }

   private static void await(BooleanSupplier done) throws InterruptedException
   {
      // Polls at most 500 times with 10 ms sleeps, about 5 s, and returns quietly on timeout,
      // leaving the caller's assertions to fail.
      for (int i = 0;  i < 500  &&  !done.getAsBoolean();  i++)
      {
         shadowOf(Looper.getMainLooper()).idle();
         Thread.sleep(10);
      }

      // One last idle runs whatever the final step posted before the condition became true.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Waits for the track info dialog and returns it. */
   private Dialog infoDialog() throws InterruptedException
   {
      // Both checks are needed: the latest dialog can still be the progress dialog, which has no
      // title_text.
      await(() -> host.activity.showingTrackInfo  &&  ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      return(dialog);
   }

   private static String text(Dialog dialog, int id)
   {
      View view = dialog.findViewById(id);

      // Hidden views give null, whether GONE or INVISIBLE, so a test can assert that a field is
      // absent.
      return(view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null);
   }

   @Test
   public void assetTrackShowsTitleAndDescriptionWithoutShoutcast() throws Exception
   {
      trackInfo(ASSET_ROW);
      Dialog dialog = infoDialog();

      assertEquals("First Light", text(dialog, R.id.title_text));
      assertEquals("A short morning tune.", text(dialog, R.id.description_text));
      assertEquals(null, text(dialog, R.id.shoutcast_text));
      assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_heading).getVisibility());
   }

   @Test
   public void liveStreamShowsTheStandInsStatusAndSurvivesRotation() throws Exception
   {
      // Port 0 takes a free port; bitrate 128, at most 32 listeners, and song title Test Song are
      // what /7.html reports back.
      ShoutcastServer server = new ShoutcastServer(0, 128, 32, "Test Song");
      server.start();
      item(LIVE_ROW).url = "http://localhost:" + server.getPort() + "/stream";

      // Two open clients make /7.html report two listeners; try-with-resources closes them after
      // the checks.
      try (Socket one = listen(server); Socket two = listen(server))
      {
         trackInfo(LIVE_ROW);
         Dialog dialog = infoDialog();
         String shoutcast = text(dialog, R.id.shoutcast_text);

         // A live title is the item title, two line separators, then the server's song title.
         assertEquals("Live Radio" + System.lineSeparator() + System.lineSeparator() + "Test Song", text(dialog, R.id.title_text));
         assertTrue(shoutcast, shoutcast.startsWith("Online"));
         assertTrue(shoutcast, shoutcast.contains("Current listeners: 2"));
         assertTrue(shoutcast, shoutcast.contains("Bitrate: 128 kbps"));

         // A rotation: the new screen's dialog 2 shows the same texts, from the saved state, not
         // fetched again. (Robolectric keeps an activity's dialogs itself and shows none back:
         // showDialog(2) plays the platform's part.)
         server.stop();
         // The server is stopped first, so texts on the recreated screen cannot come from a new
         // fetch.
         Audio502742 rotated = host.controller.recreate().get();
         rotated.showDialog(2);
         Dialog restored = ShadowDialog.getLatestDialog();
         assertTrue(restored != dialog  &&  restored.isShowing());
         assertEquals(text(dialog, R.id.title_text), text(restored, R.id.title_text));
         assertEquals(shoutcast, text(restored, R.id.shoutcast_text));
      }
      finally
      {
         // Also closes the server when an assertion fails before the stop above.
         server.stop();
      }
   }

   /** A client on the stream, counted once its first bytes arrive. */
   private static Socket listen(ShoutcastServer server) throws Exception
   {
      Socket socket = new Socket("localhost", server.getPort());
      socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
      InputStream in = socket.getInputStream();
      // The server writes its headers only after adding the socket to its listeners, so once bytes
      // arrive the client is counted.
      assertTrue(in.read(new byte[64]) > 0);
      return(socket);
   }

   @Test
   public void stoppedServerStillOpensTheDialogFromTheItem() throws Exception
   {
      ShoutcastServer server = new ShoutcastServer(0, 128, 32, "Test Song");
      server.start();
      // Stopped at once, so the port refuses connections and the dialog shows only the item's own
      // title and description.
      server.stop();
      item(LIVE_ROW).url = "http://localhost:" + server.getPort() + "/stream";

      trackInfo(LIVE_ROW);
      Dialog dialog = infoDialog();

      assertEquals("Live Radio", text(dialog, R.id.title_text));
      assertEquals("A live stream.", text(dialog, R.id.description_text));
      assertEquals(null, text(dialog, R.id.shoutcast_text));
   }

   @Test
   public void backOnTheProgressDialogCancelsTheFetch() throws Exception
   {
      // A server that takes the connection and never answers keeps the fetch running.
      ServerSocket silent = new ServerSocket(0);
      // Without accept, the backlog still completes the connection, so the fetch blocks reading.
      item(LIVE_ROW).url = "http://localhost:" + silent.getLocalPort() + "/stream";

      trackInfo(LIVE_ROW);
      Dialog progress = ShadowDialog.getLatestDialog();
      // The task the activity runs for this fetch, read before Back so it can be checked
      // afterwards.
      MetadataTask task = host.activity.pendingTask;
      assertTrue(progress.isShowing()  &&  task != null);

      progress.onBackPressed();
      // Closing the socket ends the blocked read, so the cancelled task can reach FINISHED.
      silent.close();
      await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

      assertTrue(task.isCancelled());
      assertFalse(progress.isShowing());
      assertFalse(host.activity.showingTrackInfo);
      // The progress dialog is still the latest one, so no info dialog was shown after the cancel.
      assertEquals(progress, ShadowDialog.getLatestDialog());
   }
}
