package com.calvomex.guerouabi.moulay;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track at a URL that is not a live stream.
 */
public class UrlMetadataTask extends MetadataTask<String>
{
   public UrlMetadataTask(MetadataResponse response)
   {
      super(response);
   }

   @Override
   protected StreamMetadata doInBackground(String... urls)
   {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         retriever.setDataSource(urls[0], new HashMap<String, String>());
         return(readTags(retriever));
      }
      catch (RuntimeException e)
      {
         release(retriever);
         return(StreamMetadata.empty());
      }
   }
}
