package com.calvomex.guerouabi.moulay;

/**
 * Receives the result of a MetadataTask on the main thread.
 */
public interface MetadataResponse
{
   void processStreamMetadataFinish(StreamMetadata metadata);
}
