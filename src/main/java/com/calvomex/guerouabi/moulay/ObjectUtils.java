/*
 * True when both are null or a.equals(b) holds.
 */
package com.calvomex.guerouabi.moulay;

/**
 * Null-safe comparison.
 */
public final class ObjectUtils
{
   private ObjectUtils() {}

   public static boolean equals(Object a, Object b)
   {
      return(a == b  ||  (a != null  &&  a.equals(b)));
   }
}
