package com.calvomex.guerouabi.moulay;

/**
 * Holds the listener type for a track-details fetch.
 */
public final class TrackDetailsLoader
{
   private TrackDetailsLoader()
   {
   }

   /**
    * Told the fetched metadata, or the URL and a negative code when the fetch failed.
    */
   public interface Listener
   {
      void onLoadResult(StreamMetadata metadata);

      void onLoadError(String url, int code);
   }
}
