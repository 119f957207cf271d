package com.calvomex.guerouabi.moulay;

/**
 * What a stream server reports of a live stream. empty() is the one instance that means "no
 * metadata"; a failed fetch yields it.
 */
public class StreamMetadata
{
   private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

   private final String title;

   /** 1 when the stream's source is connected, 0 when not. */
   final int online;
   final int currentListeners;
   final int uniqueListeners;
   final int peakListeners;
   final int maxListeners;
   /** In kbps. */
   final int bitrate;

   StreamMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title)
   {
      this.currentListeners = currentListeners;
      this.online = online;
      this.peakListeners = peakListeners;
      this.maxListeners = maxListeners;
      this.uniqueListeners = uniqueListeners;
      this.bitrate = bitrate;
      this.title = (title != null ? title : "");
   }

   public static StreamMetadata empty()
   {
      return(EMPTY);
   }

   /**
    * The song now playing, or "" when the server names none.
    */
   public String getTitle()
   {
      return(title);
   }
}
