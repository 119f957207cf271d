package com.calvomex.guerouabi.moulay;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host: `mvn -B -q test -Dtest=Start` opens the launcher screen
 * (created, started, resumed, services bound) and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
   @Test
   public void start()
   {
      Audio502742 activity = Host.start().activity;
      RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
      RecyclerView.Adapter adapter = list.getAdapter();

      System.out.println(activity.getTitle());

      for (int i = 0;  adapter != null  &&  i < adapter.getItemCount();  i++)
      {
         RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));

         adapter.bindViewHolder(row, i);
         System.out.println((i + 1) + ". " + ((TextView)row.itemView.findViewById(R.id.row_title)).getText());
      }

      System.out.println(((TextView)activity.findViewById(R.id.track_title)).getText());
   }
}
