package com.calvomex.guerouabi.moulay;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, for example 75000 gives "1:15", and
 * adds the hours from an hour on, for example "1:02:03".
 */
public final class TimeFormatter
{
   private TimeFormatter() {}

   public static String format(int ms)
   {
      int seconds = Math.max(ms, 0) / 1000;
      int hours = seconds / 3600;
      int minutes = (seconds / 60) % 60;

      seconds %= 60;

      if (hours > 0)
         return(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));

      return(String.format(Locale.US, "%d:%02d", minutes, seconds));
   }
}
