/*
 * Draws dividers between RecyclerView items laid out vertically or horizontally, and reserves
 * space for them, letting each item's view holder decide whether it gets one. getItemOffsets gives
 * every decorated item past position 0 a leading inset of the divider's intrinsic size plus
 * padding. It also adds an edge offset at the first content item and at the last item. onDraw then
 * paints the drawable into that leading inset for the same children. Both methods go through
 * shouldDecorate, so reserved space and drawn dividers stay in step.
 */
package com.mivorio.dev711371.app906305;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders that choose, item by item, whether a divider appears before
     * them.
     */
    public interface Selectable {
        boolean isSelectable();
    }

    /**
     * Theme's listDivider drawable, read once in the constructor; its intrinsic height or width
     * sets the divider thickness in both getItemOffsets and onDraw.
     */
    private Drawable divider;
    private int orientation;
    /**
     * When true, position 1 rather than 0 counts as the first content item for the leading edge
     * offset.
     */
    private boolean headerPresent;
    private int edgeOffset;
    private int dividerPadding;
    /**
     * Answer given for holders that don't implement Selectable; Java initializes it to false.
     */
    private boolean defaultSelectable;

    /**
     * Throws IllegalArgumentException for anything but LinearLayout.VERTICAL or HORIZONTAL, and
     * sets both the edge offset and the divider padding to the material_padding dimension.
     */
    public SelectiveDividerItemDecoration(Context context, @Nullable AttributeSet attrs, int orientation) {
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != LinearLayout.VERTICAL && orientation != LinearLayout.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        headerPresent = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeOffset = dividerPadding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int childPosition = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        int firstOffSet = 0;
        int lastOffSet = 0;
        // The else-if means an item that is both first content item and last gets only the leading
        // offset. Example: header present and two items, so position 1 matches the first test and
        // its trailing offset stays 0.
        if (childPosition == (headerPresent ? 1 : 0)) {
            firstOffSet = edgeOffset;
        } else if (childPosition == (parent.getAdapter().getItemCount() - 1)) {
            lastOffSet = edgeOffset;
        }

        // Position 0 never gets a divider inset, only whichever edge offset was picked above.
        if (childPosition > 0 && shouldDecorate(view, parent)) {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // The leading inset stacks divider thickness, edge offset and padding, while the
                // trailing side gets only the edge offset. Example: a 1px divider and 16px padding
                // at the first content item give a top inset of 1 + 16 + 16 = 33.
                outRect.set(0, divider.getIntrinsicHeight() + firstOffSet + dividerPadding, 0, lastOffSet);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + firstOffSet + dividerPadding, 0, lastOffSet, 0);
            }
        } else {
            // Undecorated items still keep their edge offsets, so the ends of the list keep their
            // spacing.
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, firstOffSet, 0, lastOffSet);
            } else {
                outRect.set(firstOffSet, 0, lastOffSet, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayout.VERTICAL) {
            // The divider spans the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            int dividerIntrinsicHeight = divider.getIntrinsicHeight();
            // As in getItemOffsets, adapter position 0 never draws a divider.
            for (int childPosition = 0; childPosition < childCount; childPosition++) {
                final View child = parent.getChildAt(childPosition);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider fills the inset just above the item. The translation is rounded
                    // to the nearest pixel so the divider follows items while they animate. A
                    // translationY of 3.6 adds 4.
                    final int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int top = bottom - dividerIntrinsicHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            int dividerIntrinsicWidth = divider.getIntrinsicWidth();
            for (int childPosition = 0; childPosition < childCount; childPosition++) {
                final View child = parent.getChildAt(childPosition);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Mirrors the vertical case: the divider fills the inset left of the item,
                    // with translationX rounded the same way.
                    final int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int left = right - dividerIntrinsicWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * A holder's own answer wins; any other holder falls back to defaultSelectable.
     */
    private boolean shouldDecorate(View v, RecyclerView rv) {
        final RecyclerView.ViewHolder holder = rv.getChildViewHolder(v);
        if (holder instanceof Selectable) {
            return ((Selectable) holder).isSelectable();
        } else {
            return defaultSelectable;
        }
    }
}
