/*
 * Stand-in for the shrunk menu-item helper (g) that the app calls and no served library holds. It
 * hands the work on to the platform's MenuItem.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g
{
   private g() {}

   /** Collapses the item's action view. */
   public static boolean a(MenuItem item)
   {
      return item.collapseActionView();
   }

   /** Expands the item's action view. */
   public static boolean b(MenuItem item)
   {
      return item.expandActionView();
   }
}
