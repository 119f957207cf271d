package com.calvomex.guerouabi.moulay;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process. It holds only a weak reference, so a bound client
 * does not keep a destroyed service alive, and get() can yield null.
 */
public class LocalBinder<T> extends Binder
{
   public final WeakReference<T> serviceReference;

   public LocalBinder(T service)
   {
      serviceReference = new WeakReference<T>(service);
   }
}
