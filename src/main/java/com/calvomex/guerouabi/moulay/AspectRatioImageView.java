package com.calvomex.guerouabi.moulay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps its drawable's aspect ratio while measuring. It can also cap its size by an
 * ancestor view's size scaled by widthRatio and heightRatio.
 */
public class AspectRatioImageView extends ImageView {
    private final  boolean widthDriven;
    private final  boolean heightDriven;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // driveDimension is a bit set: bit 1 makes width drive the size and bit 2 makes height drive
        // it, so 3 sets both. The default 0 sets neither, and measuring then falls back to the
        // plain ImageView.
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_driveDimension, 0) & 1) == 1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_driveDimension, 0) & 2) == 2;
        // -1 means no reference view, and the ancestor walk in onMeasure is skipped.
        referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Obtain the width and height from the measure specs.
        final int widthSpec = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpec = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Calculate the amount of screen space we have left after taking account of internal padding.
        // This will be the maximum size that we can stretch the image to.
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // Padding is excluded here and added back when the exact specs are built, so the drawable
        // is scaled inside the padding.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        // If a reference view is set and a ratio applies, bound the size by the reference view
        if ((referenceViewId != -1) && ! (widthRatio == 1.0 && heightRatio == 1.0)) {
            // Walk up the parents until the reference view is found
            ViewParent parent = getParent();
            // Only View ancestors are searched. Reaching a non-View parent, such as the view root,
            // ends the walk without a bound.
            View aParentView = parent instanceof View ? (View)parent : null;

            while (aParentView != null) {
                if (aParentView.getId() == referenceViewId) {
                    ViewGroup.LayoutParams params = aParentView.getLayoutParams();

                    if (params != null) {
                        // A fixed layout size (> 0) is preferred. MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the measured size is used instead, which may still be
                        // 0. Example: measured width 400, widthRatio 0.5, hPadding 20 gives a
                        // bound of 180.
                        double referenceWidth = params.width > 0 ? params.width * widthRatio : aParentView.getMeasuredWidth() * widthRatio;
                        double referenceHeight = params.height > 0 ? params.height * heightRatio : aParentView.getMeasuredHeight() * heightRatio;

                        referenceWidth -= hPadding;
                        referenceHeight -= vPadding;

                        // Ensure we adjust our size to be bounded by the reference
                        if (referenceWidth > 0 && availableWidth > referenceWidth) {
                            availableWidth = referenceWidth;
                        }

                        if (referenceHeight > 0 && availableHeight > referenceHeight) {
                            availableHeight = referenceHeight;
                        }
                    }

                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }

                ViewParent aNewParentView = aParentView.getParent();
                aParentView = aNewParentView instanceof View ? (View)aNewParentView : null;
            }//while
        }//if

        // Determine how to resize the image to keep the aspect ratio
        Drawable drawable = getDrawable();

        // Check we've actually got something to display
        if (drawable != null) {
            if (widthDriven && heightDriven) {
                // We have been configured to conform to the size of the view, whilst maintaining the aspect ratio
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth <= 0 || drawableHeight <= 0) {
                    // Don't currently have something we can actually display
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // Calculate the smallest ratio required for width and height.
                double ratio = Math.min(Math.abs(availableWidth / drawableWidth), Math.abs(availableHeight / drawableHeight));

                // Adding 0.5 before the int cast rounds non-negative sizes to the nearest pixel.
                int targetWidth = (int)(0.5 + (drawableWidth * ratio));
                int targetHeight = (int)(0.5 + (drawableHeight * ratio));

                super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth + hPadding, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(targetHeight + vPadding, MeasureSpec.EXACTLY));
            } else if (widthDriven) {
                // Width has been set, so calculate height to maintain aspect ratio.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableWidth > 0) {
                    // The incoming width spec is kept and only the height is forced. Example: 300
                    // available and a 200x100 drawable give a height of 150 plus vertical padding.
                    int targetHeight = (int)(0.5 + (availableWidth * drawableHeight) / drawableWidth);
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(targetHeight + vPadding, MeasureSpec.EXACTLY));
                } else {
                    // Don't currently have something we can actually display
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                // Height has been set, so calculate width to maintain aspect ratio.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();

                if (drawableHeight > 0) {
                    // This mirrors the width-driven case. Example: 150 available and a 200x100
                    // drawable give a width of 300 plus horizontal padding.
                    int targetWidth = (int)(0.5 + (availableHeight * drawableWidth) / drawableHeight);
                    super.onMeasure(MeasureSpec.makeMeasureSpec(targetWidth + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    // Don't currently have something we can actually display
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // Neither dimension drives the other, so use the default measurement
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // No image, so do super behaviour
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
