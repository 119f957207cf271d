package com.calvomex.guerouabi.moulay;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The metadata step for a track in the app's assets, run on the asset's descriptor. A file has no
 * stream server, so its result is StreamMetadata.empty() and the dialog is filled from the item.
 * The descriptor is closed here.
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
      try
      {
         descriptors[0].close();
      }
      catch (IOException e)
      {
      }

      return(StreamMetadata.empty());
   }
}
