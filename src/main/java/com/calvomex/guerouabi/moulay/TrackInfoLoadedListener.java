package com.calvomex.guerouabi.moulay;

/**
 * Told when a track's tags are read; null when they could not be.
 */
public interface TrackInfoLoadedListener
{
   void onTrackInfoLoaded(TrackInfo trackInfo);
}
