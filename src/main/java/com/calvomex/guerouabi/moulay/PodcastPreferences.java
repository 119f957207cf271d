package com.calvomex.guerouabi.moulay;

import android.content.Context;

/**
 * Reads the player settings.
 */
public final class PodcastPreferences
{
   private PodcastPreferences() {}

   /**
    * The app offers only its own streaming player.
    */
   public static PlayerType getPlayerType(Context context)
   {
      return(PlayerType.STREAM);
   }
}
