/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio along the axis or
 * axes chosen in XML. The constructor reads the basis flags, an optional ancestor id and two
 * ratios once, into final fields. onMeasure may first shrink the available content size to a
 * fraction of that ancestor's size. It then builds exact MeasureSpecs from the drawable's
 * intrinsic size and hands them to ImageView's own measuring. With no drawable or no basis flag,
 * measuring is left to ImageView unchanged.
 */
package com.mivorio.dev711371.app906305;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Both flags true means fit inside the available box while keeping the drawable's ratio;
     * either one alone derives the other axis from it.
     */
    private final boolean widthBased;
    private final boolean heightBased;

    /**
     * Stays -1 when no ancestor id was given, which turns off the ancestor limit in onMeasure.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height, defaulting to 1.0; with both at 1 the ancestor
     * limit is skipped even if parentId is set.
     */
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context) {
        this(context, null);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // base holds the flags: bit 1 = width based, bit 2 = height based
        widthBased = (array.getInt(R.styleable.AspectRatioImageView_base, 0) & 1) == 1;
        heightBased = (array.getInt(R.styleable.AspectRatioImageView_base, 0) & 2) == 2;
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        // The TypedArray goes back to the framework pool here, so every attribute must be read
        // before this call.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off here and added back to each exact spec below, so the ratios apply
        // to the content area only.
        int h = getPaddingLeft() + getPaddingRight();
        int v = getPaddingTop() + getPaddingBottom();
        double width = MeasureSpec.getSize(widthMeasureSpec) - h;
        double height = MeasureSpec.getSize(heightMeasureSpec) - v;

        // limit the size to a fraction of the configured ancestor's size
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Walks up the parent chain to the first view whose id matches; the walk stops at that
            // view even when it has no layout params.
            View view = (View) getParent();
            while (view != null) {
                if (view.getId() == parentId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout size (a fixed value) wins; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead. Example: width 400, ratio 0.5 and padding 20 give pwidth 180,
                        // so a content width of 300 shrinks to 180.
                        double pwidth = layoutParams.width > 0 ? layoutParams.width * widthRatio - h : view.getMeasuredWidth() * widthRatio - h;
                        double pheight = layoutParams.height > 0 ? layoutParams.height * heightRatio - v : view.getMeasuredHeight() * heightRatio - v;
                        // A non-positive limit is ignored, and the limit can only shrink the size,
                        // never grow it.
                        if (pwidth > 0 && width > pwidth)
                            width = pwidth;
                        if (pheight > 0 && height > pheight)
                            height = pheight;
                    }
                    break;
                }
                view = (View) view.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (widthBased && heightBased) {
                double width_d = drawable.getIntrinsicWidth();
                double height_d = drawable.getIntrinsicHeight();
                // A drawable without an intrinsic size reports -1, which falls back to default
                // measuring.
                if (width_d > 0 && height_d > 0) {
                    // Fit-inside scale is the smaller axis ratio. Example: content 300x200 with
                    // drawable 200x100 gives min(1.5, 2) = 1.5, so 300x150; adding 0.5 rounds to
                    // the nearest pixel.
                    double scale = Math.min(Math.abs(width / width_d), Math.abs(height / height_d));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + width_d * scale) + h, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (0.5 + height_d * scale) + v, MeasureSpec.EXACTLY)
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (widthBased) {
                double width_d = drawable.getIntrinsicWidth();
                double height_d = drawable.getIntrinsicHeight();
                if (width_d > 0) {
                    // Height follows the content width while the width spec passes through
                    // unchanged. Example: width 300 with drawable 200x100 gives 150, plus vertical
                    // padding.
                    height_d = width * height_d / width_d;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + height_d) + v, MeasureSpec.EXACTLY)
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (heightBased) {
                double width_d = drawable.getIntrinsicWidth();
                double height_d = drawable.getIntrinsicHeight();
                if (height_d > 0) {
                    // Mirror of the width case: the width comes from the content height, and the
                    // height spec passes through unchanged.
                    width_d = height * width_d / height_d;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (0.5 + width_d) + h, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
