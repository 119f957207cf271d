/*
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and shows nothing, so
 * that the screens that call it run.
 */
package com.calvomex.guerouabi.moulay;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdController
{
   private AdController() {}

   /**
    * Would load an ad into the layout; the layout stays empty.
    */
   public static void loadInto(Activity activity, LinearLayout layout)
   {
   }

   /**
    * Would resume ad refreshing; there is nothing to resume.
    */
   public static void resume()
   {
   }
}
