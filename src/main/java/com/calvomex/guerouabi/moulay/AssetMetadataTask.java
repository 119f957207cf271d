/*
 * Reads a track's tags from an asset descriptor on the worker thread of the task it extends. The
 * retriever reads the descriptor's byte range, readTags turns the result into StreamMetadata, and
 * a failed read gives empty metadata.
 */
package com.calvomex.guerouabi.moulay;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the app's assets through its descriptor, which is closed here.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
   public AssetMetadataTask(MetadataResponse response)
   {
      super(response);
   }

   @Override
   protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors)
   {
      AssetFileDescriptor descriptor = descriptors[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();

      try
      {
         // The offset and length are needed because an asset descriptor can cover just a slice of
         // a larger file.
         retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
         return(readTags(retriever));
      }
      catch (RuntimeException e)
      {
         release(retriever);
         return(StreamMetadata.empty());
      }
      finally
      {
         // Runs on success and on failure alike, after the retriever has read from the descriptor.
         try
         {
            descriptor.close();
         }
         catch (IOException e)
         {
            // Already closed
         }
      }
   }
}
