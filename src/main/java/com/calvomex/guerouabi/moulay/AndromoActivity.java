package com.calvomex.guerouabi.moulay;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it sets the content view and the action bar through the hooks below.
 * Analytics have no service here, so nothing is sent.
 */
public abstract class AndromoActivity extends FragmentActivity
{
   /**
    * The delay before onDelayedAdLoad runs, so the screen shows before any ad is asked for.
    */
   private static final long AD_LOAD_DELAY_MILLIS = 1000L;

   private final Handler adHandler = new Handler();

   private final Runnable delayedAdLoad = new Runnable()
   {
      @Override
      public void run()
      {
         onDelayedAdLoad();
      }
   };

   /**
    * Tells whether a screen can go up to a parent: one of its parent classes is another activity
    * that the app declares.
    */
   public static class ParentReachability
   {
      public boolean isReachable(Activity activity, String style)
      {
         if (!(activity instanceof AndromoActivity))
            return(false);

         String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
         String packageName = activity.getPackageName();

         if (classNames != null)
         {
            for (String className : classNames)
            {
               String fullName = packageName + "." + className;

               if (!fullName.equals(activity.getClass().getName()))
               {
                  try
                  {
                     ActivityInfo info = activity.getPackageManager().getActivityInfo(new android.content.ComponentName(packageName, fullName), 0);

                     if (info != null)
                        return(true);
                  }
                  catch (PackageManager.NameNotFoundException e)
                  {
                     // Not one of the app's activities
                  }
               }
            }
         }

         return(false);
      }
   }

   protected abstract void setContentView();

   protected abstract String getActivityTypeForAnalytics();

   protected abstract String getActivityTitleForAnalytics();

   protected abstract boolean isParentReachable();

   public abstract String[] getParentClassNamesArray();

   protected abstract boolean isToolbarEnabled();

   protected abstract boolean isDetailActivity();

   /**
    * Whether the base class colours the status bar with the theme's primary colour.
    */
   protected boolean getHandleCustomWindowColor()
   {
      return(true);
   }

   /**
    * Called once the toolbar's colour and its text colour are known; -1 means no colour.
    */
   protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
   {
   }

   /**
    * Called a moment after the screen is created, to load ads.
    */
   public void onDelayedAdLoad()
   {
   }

   protected void setToolbarTitle(int resId)
   {
      setTitle(resId);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView();

      ActionBar actionBar = getActionBar();

      if (actionBar != null)
      {
         if (isToolbarEnabled())
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity()  ||  isParentReachable());
         else
            actionBar.hide();
      }

      if (getHandleCustomWindowColor())
         getWindow().setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState)
   {
      super.onPostCreate(savedInstanceState);

      if (isToolbarEnabled())
      {
         int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
         int textColor = toolbarTheme != 0 ? ThemeUtils.getToolbarTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;

         onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), textColor);
      }

      adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
   }

   @Override
   protected void onDestroy()
   {
      adHandler.removeCallbacks(delayedAdLoad);
      super.onDestroy();
   }

   /**
    * The screen's own items are inflated by the caller; the flag asks for common items, and this
    * app has none.
    */
   protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
   {
      return(super.onCreateOptionsMenu(menu));
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.getItemId() == android.R.id.home)
      {
         finish();
         return(true);
      }

      return(super.onOptionsItemSelected(item));
   }
}
