package com.calvomex.guerouabi.moulay;

/**
 * The attribute arrays that custom views read, declared in res/values/attrs.xml.
 */
public final class ViewAttrs
{
   public static final class styleable
   {
      /**
       * Index 0 the driving flags, 1 the height ratio, 2 the reference view id, 3 the width ratio.
       */
      public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
   }
}
