/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable, a 2:1 ratio. The
 * tests check that the dimension named by the driveDimension attribute sets the other one, and
 * that an inflated example layout keeps the view within its ancestor's bound. Each expected size
 * is worked out from the 2:1 ratio.
 */
package com.calvomex.guerouabi.moulay;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
   private final Context context = RuntimeEnvironment.getApplication();

   private static ShapeDrawable picture()
   {
      ShapeDrawable drawable = new ShapeDrawable();

      // A width of 200 over a height of 100 gives a ratio of 2. Every expected size in this class
      // follows from it.
      drawable.setIntrinsicWidth(200);
      drawable.setIntrinsicHeight(100);
      return drawable;
   }

   private AspectRatioImageView view(String driven)
   {
      // The attribute set passes driveDimension as its flag string, such as "width" or
      // "width|height".
      AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet().addAttribute(R.attr.driveDimension, driven).build());

      view.setImageDrawable(picture());
      return view;
   }

   private static void assertMeasures(View view, int widthSpec, int heightSpec, int width, int height)
   {
      view.measure(widthSpec, heightSpec);
      assertEquals(width, view.getMeasuredWidth());
      assertEquals(height, view.getMeasuredHeight());
   }

   @Test
   public void readmeExampleIsBoundByItsReferenceAncestor()
   {
      View frame = LayoutInflater.from(context).inflate(R.layout.aspect_ratio_example, new FrameLayout(context), false);
      AspectRatioImageView image = (AspectRatioImageView)frame.findViewById(R.id.image);

      image.setImageDrawable(picture());
      // The 4 px top and bottom padding is why the assertion adds 8 to the picture's height.
      image.setPadding(10, 4, 10, 4);
      // Only the frame's width is fixed. An UNSPECIFIED height lets the image's measure decide the
      // height.
      frame.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

      // 400 * 0.5 - 20 of padding bounds the width at 180, so the picture is 90 high.
      assertEquals(90 + 8, image.getMeasuredHeight());
   }

   @Test
   public void eachDrivingDimensionKeepsTheAspectRatio()
   {
      int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

      // An exact width of 300 gives a height of 300 / 2 = 150. The next line checks the reverse: a
      // height of 150 gives a width of 150 * 2 = 300.
      assertMeasures(view("width"), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), unspecified, 300, 150);
      assertMeasures(view("height"), unspecified, MeasureSpec.makeMeasureSpec(150, MeasureSpec.EXACTLY), 300, 150);
      // With both sides AT_MOST 400, the expected 400 by 200 is the largest 2:1 size that fits
      // inside the 400 by 400 bound.
      assertMeasures(view("width|height"), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(400, MeasureSpec.AT_MOST), 400, 200);
   }
}
