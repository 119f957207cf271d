package com.calvomex.guerouabi.moulay;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so that two PendingIntents never match each other.
 */
public final class RequestIdGenerator
{
   private static final AtomicInteger lastId = new AtomicInteger(0);

   private RequestIdGenerator() {}

   public static int next()
   {
      return(lastId.incrementAndGet());
   }
}
