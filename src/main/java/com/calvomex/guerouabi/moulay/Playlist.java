package com.calvomex.guerouabi.moulay;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and a repeat rule. A playlist's
 * id is its key, so the built-in list, the expanded one and the saved one are the same playlist.
 */
public class Playlist
{
   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum ExpansionMode { AUTOMATIC }

   /**
    * What moves the playlist on: the user (MANUAL) or the end of a track (TRACK_END). Only a
    * track's end repeats the same track under ONE_TRACK.
    */
   public enum AdvanceTrigger { MANUAL, TRACK_END }

   public String key;
   public String playlistId;
   public String title;
   public String folderPath;
   public String category;
   public String group;
   public String label;
   public String className;
   public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public List<AudioItem> items = new ArrayList<>();
   public List<AudioItem> shuffledItems;
   public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

   /**
    * -1 means no current track. It indexes items, whatever the shuffle mode.
    */
   private int currentIndex = -1;

   private Playlist(String key)
   {
      this.key = key;
      this.playlistId = key;
   }

   /**
    * Builds the playlist that a loaded file holds. The context and the source byte are not needed
    * to read the plain file format.
    */
   public Playlist(PlaylistFile file, Context context, byte source)
   {
      this(file.key);
      title = file.title;
      folderPath = file.folderPath;
      category = file.category;
      group = file.group;
      label = file.label;
      className = file.className;
      shuffleMode = file.shuffleMode;
      repeatMode = file.repeatMode;
      items = new ArrayList<>(file.items);

      if (file.shuffledOrder != null)
      {
         shuffledItems = new ArrayList<>();

         for (int index : file.shuffledOrder)
            shuffledItems.add(items.get(index));
      }

      if (isValidIndex(file.currentIndex))
         currentIndex = file.currentIndex;
   }

   /**
    * Whether the screen's playlist is one that the playlist manager keeps in its file, as the
    * setting "<activity class>_playlist_saved" that ships with the app says.
    */
   public static boolean isSaved(Context context)
   {
      int resId = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_playlist_saved", "bool", context.getPackageName());

      return(resId != 0  &&  context.getResources().getBoolean(resId));
   }

   /**
    * Playlists are checked as they are built and loaded, so there is nothing left to check here.
    */
   public static void validate()
   {
   }

   public int size()
   {
      return(items != null ? items.size() : 0);
   }

   public boolean isValidIndex(int index)
   {
      return(index >= 0  &&  index < size());
   }

   public AudioItem getItem(int index)
   {
      return(isValidIndex(index) ? items.get(index) : null);
   }

   public String getItemUrl(int index)
   {
      AudioItem item = getItem(index);

      return(item != null ? item.url : null);
   }

   /**
    * A track can be played when it is there and has an address.
    */
   public boolean canPlayIndex(int index)
   {
      AudioItem item = getItem(index);

      return(item != null  &&  item.url != null  &&  item.url.length() > 0);
   }

   public int getCurrentIndex()
   {
      return(currentIndex);
   }

   public void setCurrentIndex(int index)
   {
      currentIndex = index;
   }

   public AudioItem getCurrentItem()
   {
      return(getItem(currentIndex));
   }

   public boolean isSamePlaylist(Playlist other)
   {
      return(other != null  &&  ObjectUtils.equals(key, other.key));
   }

   public void shuffle()
   {
      shuffledItems = new ArrayList<>(items);
      Collections.shuffle(shuffledItems);
   }

   /**
    * Moves to the next track in play order. Under ONE_TRACK the end of a track keeps the same
    * one. Past the last track only ALL_TRACKS wraps to the first; otherwise it returns false and
    * the current track stays.
    */
   public boolean advance(AdvanceTrigger trigger)
   {
      if (trigger == AdvanceTrigger.TRACK_END  &&  repeatMode == RepeatMode.ONE_TRACK  &&  isValidIndex(currentIndex))
         return(true);

      List<AudioItem> order = getPlayOrder();
      int next = indexIn(order, getCurrentItem()) + 1;

      if (next >= order.size())
      {
         if (repeatMode != RepeatMode.ALL_TRACKS  ||  order.isEmpty())
            return(false);

         next = 0;
      }

      currentIndex = indexIn(items, order.get(next));
      return(true);
   }

   /**
    * Moves to the track before the current one in play order. Before the first only ALL_TRACKS
    * wraps to the last; otherwise it returns false.
    */
   public boolean previous()
   {
      List<AudioItem> order = getPlayOrder();
      int previous = indexIn(order, getCurrentItem()) - 1;

      if (previous < 0)
      {
         if (repeatMode != RepeatMode.ALL_TRACKS  ||  order.isEmpty())
            return(false);

         previous = order.size() - 1;
      }

      currentIndex = indexIn(items, order.get(previous));
      return(true);
   }

   private List<AudioItem> getPlayOrder()
   {
      if (shuffleMode == ShuffleMode.SHUFFLE)
      {
         if (shuffledItems == null  ||  shuffledItems.size() != size())
            shuffle();

         return(shuffledItems);
      }

      return(items != null ? items : new ArrayList<AudioItem>());
   }

   /**
    * Finds the very item, not an equal one, so two tracks with the same address stay apart.
    */
   private static int indexIn(List<AudioItem> list, AudioItem item)
   {
      for (int i = 0;  item != null  &&  i < list.size();  i++)
      {
         if (list.get(i) == item)
            return(i);
      }

      return(-1);
   }

   /**
    * The four resource arrays, read in parallel by index, as tracks.
    */
   static List<AudioItem> toItems(String[] files, String[] titles, String[] descriptions, String[] types)
   {
      List<AudioItem> result = new ArrayList<>();

      for (int i = 0;  i < files.length;  i++)
         result.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.StreamType.fromTypeName(types[i])));

      return(result);
   }

   /**
    * Builds the built-in playlist from the resource arrays; its id is its key.
    */
   public static class PlaylistBuilder
   {
      public enum Source { RESOURCES }

      public String key;
      public Source source = Source.RESOURCES;
      public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String className;

      private final List<AudioItem> items = new ArrayList<>();

      /**
       * The tracks come from the arrays handed to addTracks, so the context is not kept.
       */
      public PlaylistBuilder(Context context)
      {
      }

      public void addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         items.addAll(toItems(files, titles, descriptions, types));
      }

      public Playlist build()
      {
         Playlist playlist = new Playlist(key);

         playlist.expansionMode = expansionMode;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.className = className;
         playlist.items = new ArrayList<>(items);

         if (shuffleMode == ShuffleMode.SHUFFLE)
            playlist.shuffle();

         return(playlist);
      }
   }

   /**
    * Turns the resource arrays into the playlist with the given id, title and folder. It can be
    * cancelled from another thread while it runs.
    */
   public static class PlaylistExpander
   {
      public enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

      public String folderPath;
      public String category;
      public String group;
      public String label;
      public volatile ExpanderState state = ExpanderState.PENDING;

      private final String id;
      private final String title;
      private final List<AudioItem> entries = new ArrayList<>();

      public PlaylistExpander(String id, String title)
      {
         this.id = id;
         this.title = title;
      }

      public PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] types)
      {
         entries.addAll(toItems(files, titles, descriptions, types));
         return(this);
      }

      /**
       * Null once cancelled.
       */
      public Playlist build()
      {
         if (isCancelled())
            return(null);

         state = ExpanderState.EXPANDING;

         Playlist playlist = new Playlist(id);

         playlist.title = title;
         playlist.folderPath = folderPath;
         playlist.category = category;
         playlist.group = group;
         playlist.label = label;
         playlist.items = new ArrayList<>(entries);

         if (isCancelled())
            return(null);

         state = ExpanderState.EXPANDED;
         return(playlist);
      }

      public void cancel()
      {
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled()
      {
         return(state == ExpanderState.CANCELLED);
      }
   }

   /**
    * A playlist as kept in the app's files: one JSON object. timestamp is when it was saved.
    */
   public static class PlaylistFile
   {
      public enum FileState { NONE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

      public volatile FileState state = FileState.NONE;
      public long timestamp;

      String key;
      String title;
      String folderPath;
      String category;
      String group;
      String label;
      String className;
      ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      RepeatMode repeatMode = RepeatMode.OFF;
      int currentIndex = -1;
      List<AudioItem> items = new ArrayList<>();
      int[] shuffledOrder;

      public PlaylistFile()
      {
      }

      public PlaylistFile(Playlist playlist)
      {
         key = playlist.key;
         title = playlist.title;
         folderPath = playlist.folderPath;
         category = playlist.category;
         group = playlist.group;
         label = playlist.label;
         className = playlist.className;
         shuffleMode = playlist.shuffleMode;
         repeatMode = playlist.repeatMode;
         currentIndex = playlist.getCurrentIndex();
         items = new ArrayList<>(playlist.items);

         if (playlist.shuffledItems != null)
         {
            shuffledOrder = new int[playlist.shuffledItems.size()];

            for (int i = 0;  i < shuffledOrder.length;  i++)
               shuffledOrder[i] = indexIn(items, playlist.shuffledItems.get(i));
         }
      }

      public boolean isCancelled()
      {
         return(state == FileState.CANCELLED);
      }

      /**
       * Throws FileNotFoundException when there is no such file, and IOException when it can't be
       * read or parsed. A cancel that arrives while reading leaves the state CANCELLED.
       */
      public void load(Context context, String name) throws IOException
      {
         state = FileState.LOADING;

         JSONObject json;

         try (InputStream in = new FileInputStream(context.getFileStreamPath(name)))
         {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;

            while ((count = in.read(buffer)) != -1  &&  !isCancelled())
               bytes.write(buffer, 0, count);

            if (isCancelled())
               return;

            json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            timestamp = json.getLong("timestamp");
            key = json.optString("key", null);
            title = json.optString("title", null);
            folderPath = json.optString("folderPath", null);
            category = json.optString("category", null);
            group = json.optString("group", null);
            label = json.optString("label", null);
            className = json.optString("className", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            currentIndex = json.getInt("currentIndex");

            JSONArray array = json.getJSONArray("items");

            items = new ArrayList<>();

            for (int i = 0;  i < array.length();  i++)
            {
               JSONObject entry = array.getJSONObject(i);
               AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title", null), entry.optString("description", null), AudioItem.StreamType.valueOf(entry.getString("stream")));

               item.artist = entry.optString("artist", null);
               item.album = entry.optString("album", null);
               item.year = entry.optString("year", null);
               items.add(item);
            }

            JSONArray order = json.optJSONArray("shuffledOrder");

            if (order != null)
            {
               shuffledOrder = new int[order.length()];

               for (int i = 0;  i < shuffledOrder.length;  i++)
                  shuffledOrder[i] = order.getInt(i);
            }
         }
         catch (JSONException | IllegalArgumentException e)
         {
            state = FileState.ERROR;
            throw new IOException("Bad playlist file " + name, e);
         }

         state = FileState.LOADED;
      }

      public void write(DataOutputStream out) throws IOException
      {
         try
         {
            JSONObject json = new JSONObject();
            JSONArray array = new JSONArray();

            timestamp = System.currentTimeMillis();
            json.put("timestamp", timestamp);
            json.put("key", key);
            json.put("title", title);
            json.put("folderPath", folderPath);
            json.put("category", category);
            json.put("group", group);
            json.put("label", label);
            json.put("className", className);
            json.put("shuffleMode", shuffleMode.name());
            json.put("repeatMode", repeatMode.name());
            json.put("currentIndex", currentIndex);

            for (AudioItem item : items)
            {
               JSONObject entry = new JSONObject();

               entry.put("url", item.url);
               entry.put("title", item.title);
               entry.put("description", item.description);
               entry.put("artist", item.artist);
               entry.put("album", item.album);
               entry.put("year", item.year);
               entry.put("stream", item.stream.name());
               array.put(entry);
            }

            json.put("items", array);

            if (shuffledOrder != null)
            {
               JSONArray order = new JSONArray();

               for (int index : shuffledOrder)
                  order.put(index);

               json.put("shuffledOrder", order);
            }

            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
         }
         catch (JSONException e)
         {
            throw new IOException(e);
         }
      }
   }
}
