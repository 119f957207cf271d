package com.calvomex.guerouabi.moulay;

/**
 * The metadata step for a track at a URL that is not a live stream. A file has no stream server,
 * so its result is StreamMetadata.empty() and the dialog is filled from the item.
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
      return(StreamMetadata.empty());
   }
}
