package com.calvomex.guerouabi.moulay;

import android.content.Context;

/**
 * The titles of the app's activities, by their index in the activity_000_classes array.
 */
public final class ActivityTitles
{
   private ActivityTitles() {}

   /**
    * An index with no activity gives the app's name.
    */
   public static String getTitle(Context context, int index)
   {
      String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

      if (index >= 0  &&  index < classes.length)
      {
         int resId = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());

         if (resId != 0)
            return(context.getString(resId));
      }

      return(context.getString(R.string.app_name));
   }
}
