package com.calvomex.guerouabi.moulay;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable, so it travels in saved state and intent extras.
 */
public class AudioItem implements Parcelable
{
   /**
    * The kind of track, named in the track-types array as "asset", "url" or "live".
    */
   public enum StreamType
   {
      /** A file in the app's assets, under the playlist's folder when it has one. */
      ASSET,
      /** A file at a URL, which can be downloaded for offline play. */
      URL,
      /** A live stream at a URL. */
      LIVE;

      public boolean isLive()
      {
         return(this == LIVE);
      }

      static StreamType fromTypeName(String typeName)
      {
         return(valueOf(typeName.trim().toUpperCase(Locale.US)));
      }
   }

   private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

   public String url;
   public String title;
   public String description;
   public String artist;
   public String album;
   public String year;
   public StreamType stream;

   public AudioItem(String url, String title, String description, StreamType stream)
   {
      this.url = url;
      this.title = title;
      this.description = description;
      this.stream = stream;
   }

   public static AudioItem empty()
   {
      return(EMPTY);
   }

   public boolean isCacheable()
   {
      return(stream == StreamType.URL);
   }

   public boolean isAsset()
   {
      return(stream == StreamType.ASSET);
   }

   /**
    * Tracks at a URL show it, for example in a shared text; assets don't.
    */
   public boolean showsUrl()
   {
      return(stream != StreamType.ASSET);
   }

   /**
    * Trims the URL and drops a trailing slash, so "http://a/b/" and " http://a/b" compare equal.
    * Null gives "".
    */
   public static String normalizeUrl(String url)
   {
      if (url == null)
         return("");

      String result = url.trim();

      while (result.endsWith("/"))
         result = result.substring(0, result.length() - 1);

      return(result);
   }

   public static boolean isSameItem(AudioItem a, AudioItem b)
   {
      return(ObjectUtils.equals(a, b));
   }

   @Override
   public boolean equals(Object other)
   {
      if (this == other)
         return(true);

      if (!(other instanceof AudioItem))
         return(false);

      AudioItem item = (AudioItem)other;

      return(ObjectUtils.equals(url, item.url)  &&  ObjectUtils.equals(title, item.title)  &&  stream == item.stream);
   }

   @Override
   public int hashCode()
   {
      return((url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0));
   }

   @Override
   public int describeContents()
   {
      return(0);
   }

   @Override
   public void writeToParcel(Parcel out, int flags)
   {
      out.writeString(url);
      out.writeString(title);
      out.writeString(description);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      out.writeString(stream.name());
   }

   public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
   {
      @Override
      public AudioItem createFromParcel(Parcel in)
      {
         AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);

         item.artist = in.readString();
         item.album = in.readString();
         item.year = in.readString();
         item.stream = StreamType.valueOf(in.readString());

         return(item);
      }

      @Override
      public AudioItem[] newArray(int size)
      {
         return(new AudioItem[size]);
      }
   };
}
