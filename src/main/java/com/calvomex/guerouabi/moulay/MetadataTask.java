package com.calvomex.guerouabi.moulay;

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

   @Override
   protected void onPostExecute(StreamMetadata metadata)
   {
      if (response != null)
         response.processStreamMetadataFinish(metadata);
   }
}
