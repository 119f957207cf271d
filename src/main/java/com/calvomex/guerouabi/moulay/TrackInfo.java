package com.calvomex.guerouabi.moulay;

/**
 * A track's tags, as the track-info dialog shows them.
 */
public class TrackInfo
{
   public String artist;
   public String album;
   public String year;
}
