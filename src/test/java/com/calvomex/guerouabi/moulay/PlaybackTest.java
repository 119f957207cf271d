/*
 * Drives the launcher screen as a user would and checks the playback service's state against what
 * the screen shows. setUp gives every track a known duration in Robolectric's media player, starts
 * the screen through Host and keeps the AudioService instance the screen is bound to. Each gesture
 * helper acts on a view or a menu item and then calls Host.pump, so the service intents it starts
 * are delivered before the test asserts. Time moves only when wait idles the main looper for a
 * span, and that is how track ends and the paused blinking are reached.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

/**
 * Playback as a user works it: rows, transport buttons, seek bar, menu, shuffle and repeat.
 * The host's media player knows each track, track i lasting 3 + i seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
   /**
    * Prefix of the extra keys put on the play intent built in playForUnheldPlaylistLoadsItFirst.
    */
   private static final String EXTRA = "com.calvomex.guerouabi.moulay.extra.";

   private final Application app = RuntimeEnvironment.getApplication();
   private String[] files;
   private Host host;
   private Audio502742 activity;
   private AudioService service;

   @Before
   public void setUp() throws IOException
   {
      // An asset opens as a descriptor into the package; its offset tells the tracks apart.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      // Index i in this array is taken as track i, since the tests tap rows by these indices.
      files = app.getResources().getStringArray(R.array.Audio502742_track_files);

      for (int i = 0;  i < files.length;  i++)
      {
         DataSource source;

         // A URL is keyed by its string; an asset needs a descriptor, whose key the transform
         // above makes from its offset.
         if (files[i].startsWith("http"))
            source = DataSource.toDataSource(files[i]);
         else
         {
            AssetFileDescriptor fd = app.getAssets().openFd(files[i]);
            source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The source's key is fixed when the source is built, so the descriptor can be closed
            // at once.
            fd.close();
         }

         // Duration 3000 + 1000 * i ms with no preparation delay: track 1 lasts 4000 ms, the seek
         // bar maximum checked in tapPlaysPausesAndMovesOn.
         ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(3000 + 1000 * i, 0));
      }

      // Host.start binds the screen's services and delivers what starting the screen queued, so
      // that work has run before any test acts.
      host = Host.start();
      activity = host.activity;
      // Host keeps one service per class, so this is the same AudioService the screen is bound to.
      service = Host.service(AudioService.class);
   }

   private void tap(int row)
   {
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);

      // Scrolling and then pumping lets the list lay out the row, because a row that was never
      // laid out has no view holder to click.
      list.scrollToPosition(row);
      Host.pump();
      list.findViewHolderForAdapterPosition(row).itemView.performClick();
      Host.pump();
   }

   private void click(int id)
   {
      activity.findViewById(id).performClick();
      Host.pump();
   }

   private void menu(int id)
   {
      // Robolectric's activity shadow hands the item to the screen's menu handling, as a tap on it
      // would.
      shadowOf(activity).clickMenuItem(id);
      Host.pump();
   }

   private void wait(int millis)
   {
      // Advances the main looper's clock by millis and runs what was posted to fire in that span,
      // such as a track's completion; pump then delivers the intents that this started.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
      Host.pump();
   }

   /** Lets the current track play to its end. */
   private void end()
   {
      // The time left in the current track: right after tap(1), 4000 - 0 gives a 4000 ms wait.
      wait(service.getDuration() - service.getCurrentPosition());
   }

   private String title()
   {
      return(((TextView)activity.findViewById(R.id.track_title)).getText().toString());
   }

   private int shown(int id)
   {
      return(activity.findViewById(id).getVisibility());
   }

   @Test
   public void tapPlaysPausesAndMovesOn()
   {
      // Row 1 is the second track, River Song, which lasts 4000 ms.
      tap(1);
      assertTrue(service.isPlaying());
      assertEquals("River Song", title());
      assertEquals(View.VISIBLE, shown(R.id.pause));
      assertEquals(View.GONE, shown(R.id.play));
      assertEquals(4000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());

      click(R.id.pause);
      assertEquals(AudioService.PlaybackState.Paused, service.getState());
      assertEquals(View.VISIBLE, shown(R.id.play));
      // While paused, the elapsed time blinks: it is hidden 600 ms in and shown again by 1100 ms.
      wait(600);
      assertEquals(View.INVISIBLE, shown(R.id.time_current));
      wait(500);
      assertEquals(View.VISIBLE, shown(R.id.time_current));

      click(R.id.next);
      assertTrue(service.isPlaying());
      assertEquals("Evening Bells", title());
   }

   @Test
   public void endOfLastTrackFollowsRepeatMode()
   {
      // The final track, so that its end exercises the repeat mode.
      int last = files.length - 1;

      menu(R.id.repeat_mode_off);
      tap(last);
      end();
      // With repeat off, the end of the last track stops playback and clears the title.
      assertEquals(AudioService.PlaybackState.Stopped, service.getState());
      assertEquals("", title());

      menu(R.id.repeat_mode_all);
      tap(last);
      end();
      assertTrue(service.isPlaying());
      // Repeat all wraps around to the first track.
      assertEquals("First Light", title());

      menu(R.id.repeat_mode_single);
      tap(last);
      end();
      assertTrue(service.isPlaying());
      // Repeat single replays the last track, checked through the service's title.
      assertEquals("Live Radio", service.getTitle());
   }

   @Test
   public void shuffleOrderAndModesSurviveRestart()
   {
      ImageButton shuffle = (ImageButton)activity.findViewById(R.id.indicator_shuffle);
      // The indicator's filter while shuffle is off; turning shuffle on must change it.
      ColorFilter dim = shuffle.getColorFilter();

      click(R.id.indicator_shuffle);
      assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
      ColorFilter lit = shuffle.getColorFilter();
      assertNotEquals(dim, lit);

      // The service's shuffled order: tapping the playlist row of its first item starts at the
      // head of that order, so next and the track's end step through it.
      List<AudioItem> order = service.getPlaylist().shuffledItems;
      tap(service.getPlaylist().items.indexOf(order.get(0)));
      click(R.id.next);
      assertEquals(order.get(1).title, title());
      end();
      assertEquals(order.get(2).title, title());

      // Repeat goes from off to one track.
      click(R.id.indicator_repeat);
      // Finishing saves the modes, and the restarted screen must show them again with the same
      // filter and the repeat-one icon.
      host.finish();
      activity = Host.start().activity;
      assertEquals(lit, ((ImageButton)activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
      ImageButton repeat = (ImageButton)activity.findViewById(R.id.indicator_repeat);
      assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
   }

   @Test
   public void seekBarDragSeeksAndMenuStopStops()
   {
      tap(0);
      SeekBar bar = (SeekBar)activity.findViewById(R.id.seekbar);
      // Calls the listener as a user drag would, with fromUser true, to 2000 ms.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
      Host.pump();
      assertEquals(2000, service.getCurrentPosition());
      // 2000 ms is shown as minutes and seconds, 0:02.
      assertEquals("0:02", ((TextView)activity.findViewById(R.id.time_current)).getText().toString());

      menu(R.id.stop);
      assertEquals(AudioService.PlaybackState.Stopped, service.getState());
      assertEquals(View.VISIBLE, shown(R.id.play));
      assertEquals("", title());
   }

   @Test
   public void missingFileShowsErrorAsTitle()
   {
      // Makes setting the data source built from track 3's name throw, as a missing file would.
      ShadowMediaPlayer.addException(DataSource.toDataSource(files[3]), new FileNotFoundException(files[3]));
      tap(3);
      assertEquals(AudioService.PlaybackState.Stopped, service.getState());
      // The title shows the error string formatted with the track's name.
      assertEquals(app.getString(R.string.error_playing_track, "Download Sample"), title());
   }

   /**
    * After a restart the service holds no playlist: a PLAY for one has it loaded, or rebuilt when
    * its file is gone, then plays.
    */
   @Test
   public void playForUnheldPlaylistLoadsItFirst()
   {
      // A load request to the playlist manager, wrapped below as the PendingIntent that the play
      // intent carries.
      Intent load = Audio502742_PlaylistManager.buildLoadIntent(app, "Audio502742_playlist.json");
      Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);

      // Track 2 is Evening Bells.
      play.putExtra(EXTRA + "TRACK_INDEX", 2);
      play.putExtra(EXTRA + "PLAYLIST_ID", service.getPlaylist().playlistId);
      play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
      // Clearing the service's playlist puts it in the state it has after a restart.
      service.setPlaylist(null);
      app.startService(play);
      Host.pump();
      assertTrue(service.isPlaying());
      assertEquals("Evening Bells", service.getTitle());

      // With the saved file deleted, the load takes the rebuild path; the reused intent now asks
      // for track 1, River Song.
      app.deleteFile("Audio502742_playlist.json");
      play.putExtra(EXTRA + "TRACK_INDEX", 1);
      service.setPlaylist(null);
      app.startService(play);
      Host.pump();
      assertTrue(service.isPlaying());
      assertEquals("River Song", service.getTitle());
   }
}
