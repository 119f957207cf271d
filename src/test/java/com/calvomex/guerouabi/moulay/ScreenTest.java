/*
 * Robolectric tests of the launcher screen from Host.start(). They check the title, that the list
 * holds one row per entry of the track-title array, and that no track is shown. They then
 * long-press rows to read the context menu, and select its Share item or options menu items.
 * Started intents are read back through the activity's shadow, and toasts through ShadowToast.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest
{
   /** Long-presses a row as the list does, and returns the context menu it builds. */
   static ContextMenuBuilder longPress(Audio502742 activity, int row)
   {
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);

      // findViewHolderForAdapterPosition gives null for a row that has no laid-out holder, so the
      // row must already be on screen.
      list.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
      return menu;
   }

   static MenuItem item(ContextMenuBuilder menu, String title)
   {
      for (int i = 0;  i < menu.size();  i++)
      {
         // contentEquals compares the CharSequence title by its characters, whatever its type, so
         // a styled title still matches.
         if (title.contentEquals(menu.getItem(i).getTitle()))
            return menu.getItem(i);
      }

      // Fails the test and names the missing title, so a lookup alone asserts that the item
      // exists.
      throw new AssertionError("No menu item " + title);
   }

   @Test
   public void screenListsThePlaylistAndSharesATrackFromItsMenu()
   {
      Audio502742 activity = Host.start().activity;
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      String[] titles = activity.getResources().getStringArray(R.array.Audio502742_track_titles);

      assertEquals("Audio", activity.getTitle().toString());
      assertEquals(titles.length, list.getAdapter().getItemCount());
      assertEquals("No track", ((TextView)activity.findViewById(R.id.track_title)).getText().toString());

      ContextMenuBuilder menu = longPress(activity, 1);

      assertEquals(titles[1], menu.getHeaderTitle().toString());
      item(menu, "Track info");
      activity.onContextItemSelected(item(menu, "Share"));

      // Each call takes the next recorded intent, so a later read sees a newer one.
      Intent share = shadowOf(activity).getNextStartedActivity();

      assertEquals(Intent.ACTION_SEND, share.getAction());
      // The text is "Listening to " plus the row's title, here titles[1], as the menu header
      // showed.
      assertEquals("Listening to River Song", share.getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void shareMenuTellsTheTrackWithItsUrlOrTheScreenTitle()
   {
      Audio502742 activity = Host.start().activity;

      activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
      // With no current track, the options Share is expected to use the screen title checked
      // above.
      assertEquals("Listening to Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

      activity.onContextItemSelected(item(longPress(activity, 3), "Share"));
      // Row 3 carries a URL, which follows the title after one space.
      assertEquals("Listening to Download Sample http://localhost:8090/sample.wav",
            shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void goToCurrentTrackSaysThereIsNone()
   {
      Audio502742 activity = Host.start().activity;

      // True means the activity handled the item.
      assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
      assertEquals("No current track", ShadowToast.getTextOfLatestToast());
   }
}
