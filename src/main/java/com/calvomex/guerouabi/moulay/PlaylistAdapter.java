/*
 * Connects a Playlist to a RecyclerView. The adapter takes the row count and each row's item from
 * the playlist field. Each ViewHolder sets itself as its row view's click and context-menu
 * listener and passes those events to the two listeners given to the constructor. setPlaylist
 * replaces the data and redraws the list, and a null playlist shows no rows.
 */
package com.calvomex.guerouabi.moulay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row a track: the title, with the current track marked. A tap and a
 * long-press go to the listeners with the row's index.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
   public interface PlaylistItemClickListener
   {
      void onItemClick(int itemNum);
   }

   public interface PlaylistContextMenuListener
   {
      void onCreatePlaylistContextMenu(ContextMenu menu, int itemNum);
   }

   /**
    * Package-visible and may be null. getItemCount then returns 0, so onBindViewHolder never reads
    * it.
    */
   Playlist playlist;

   private final Context context;
   private final PlaylistItemClickListener clickListener;
   private final PlaylistContextMenuListener contextMenuListener;

   public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistContextMenuListener contextMenuListener, Playlist playlist)
   {
      this.context = context;
      this.clickListener = clickListener;
      this.contextMenuListener = contextMenuListener;
      this.playlist = playlist;
   }

   public void setPlaylist(Playlist playlist)
   {
      this.playlist = playlist;
      // Every row is rebound, because nothing compares the old playlist with the new one.
      notifyDataSetChanged();
   }

   @Override
   public int getItemCount()
   {
      return(playlist != null ? playlist.size() : 0);
   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
   {
      // The parent is passed so the row's layout params apply, with attachToRoot false because the
      // RecyclerView attaches the row itself.
      return(new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false)));
   }

   @Override
   public void onBindViewHolder(ViewHolder holder, int position)
   {
      AudioItem item = playlist.getItem(position);
      boolean current = (position == playlist.getCurrentIndex());

      // A null or empty title falls back to the URL. For example, title "" with url "a.mp3" shows
      // "a.mp3".
      holder.titleView.setText(item.title != null  &&  item.title.length() > 0 ? item.title : item.url);
      // Both branches set the typeface and the background, so a recycled holder that showed the
      // current row is reset to normal and transparent.
      holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
      holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : Color.TRANSPARENT);
   }

   class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
   {
      final TextView titleView;

      ViewHolder(View itemView)
      {
         super(itemView);
         titleView = (TextView)itemView.findViewById(R.id.row_title);
         itemView.setOnClickListener(this);
         itemView.setOnCreateContextMenuListener(this);
      }

      @Override
      public void onClick(View view)
      {
         // The position is read when the row is tapped, not when it was bound. It can be
         // RecyclerView.NO_POSITION (-1) while a row is being removed, and that value is passed on
         // as it is.
         clickListener.onItemClick(getAdapterPosition());
      }

      @Override
      public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
      {
         contextMenuListener.onCreatePlaylistContextMenu(menu, getAdapterPosition());
      }
   }
}
