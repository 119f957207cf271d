package com.calvomex.guerouabi.moulay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils
{
   private ThemeUtils() {}

   /**
    * The resource id an attribute of the theme points at, or 0 when the theme does not set it.
    */
   public static int resolveThemeAttr(Context context, int attr)
   {
      TypedValue value = new TypedValue();

      if (context.getTheme().resolveAttribute(attr, value, true))
         return(value.resourceId);

      return(0);
   }

   public static Context getThemedContext(Context context, int themeResId)
   {
      return(new ContextThemeWrapper(context, themeResId));
   }

   /**
    * The primary text colour of the given (toolbar) theme.
    */
   public static int getToolbarTextColor(Context context)
   {
      return(getThemeColor(context, android.R.attr.textColorPrimary));
   }

   /**
    * The colour dimmed by the theme's disabled alpha, for controls that are off.
    */
   public static int getTintedColor(Context context, int color)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
      float alpha = a.getFloat(0, 0.5f);

      a.recycle();

      return(Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color)));
   }

   /**
    * A colour attribute of the theme, or 0 when it is not set.
    */
   public static int getThemeColor(Context context, int attr)
   {
      TypedArray a = context.obtainStyledAttributes(new int[] { attr });
      int color = a.getColor(0, 0);

      a.recycle();

      return(color);
   }
}
