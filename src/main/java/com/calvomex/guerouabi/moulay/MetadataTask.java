package com.calvomex.guerouabi.moulay;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to its MetadataResponse. A cancelled
 * task hands on nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata>
{
   private final MetadataResponse response;

   protected MetadataTask(MetadataResponse response)
   {
      this.response = response;
   }

   /**
    * What the retriever reads from a file's tags: its title and bitrate. A file with no title tag
    * adds nothing to the item, so it gives StreamMetadata.empty(); so does a file it can't read.
    */
   static StreamMetadata readTags(MediaMetadataRetriever retriever)
   {
      try
      {
         String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
         String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

         if (title == null  ||  title.length() == 0)
            return(StreamMetadata.empty());

         return(new StreamMetadata(0, 1, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title));
      }
      catch (RuntimeException e)
      {
         return(StreamMetadata.empty());
      }
      finally
      {
         release(retriever);
      }
   }

   static void release(MediaMetadataRetriever retriever)
   {
      try
      {
         retriever.release();
      }
      catch (Exception e)
      {
         // Nothing left to free
      }
   }

   @Override
   protected void onPostExecute(StreamMetadata metadata)
   {
      if (response != null)
         response.processStreamMetadataFinish(metadata);
   }
}
