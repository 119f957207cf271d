package com.calvomex.guerouabi.moulay;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the given runnable every delayMillis while running is set. The owner starts it by posting
 * blinkRunnable and setting running, and stops it by removing the callback and clearing running.
 */
public class BlinkController
{
   public boolean running = false;
   public final Handler handler = new Handler(Looper.getMainLooper());
   public final long delayMillis = 500L;
   public final Runnable blinkRunnable;

   public BlinkController(final Runnable runnable)
   {
      blinkRunnable = new Runnable()
      {
         @Override
         public void run()
         {
            runnable.run();

            if (running)
               handler.postDelayed(this, delayMillis);
         }
      };
   }
}
