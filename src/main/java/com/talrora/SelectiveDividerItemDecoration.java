package com.talrora;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Selective Divider Item Decoration is {@link RecyclerView.ItemDecoration} that decides whether to show a divider for an
 * item. A {@link RecyclerView.ViewHolder} can indicate whether it wants to show the divider by implementing
 * {@link com.talrora.SelectiveDividerItemDecoration.DividerAware} interface, otherwise the default setting is
 * used.
 */
public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private int orientation = LinearLayout.VERTICAL;
    private boolean showDividerByDefault;
    private int padding;
    private int edgePadding;
    private boolean headerEnabled;

    /**
     * @param context     A valid android context
     * @param attrs       Attribute list
     * @param orientation Divider orientation
     */
    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The one-entry attribute array makes index 0 the theme's listDivider. The TypedArray must
        // be recycled once it has been read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only LinearLayout.HORIZONTAL and LinearLayout.VERTICAL are accepted. Any other value
        // throws before any field is set.
        if (orientation != LinearLayout.HORIZONTAL && orientation != LinearLayout.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With the header enabled, position 0 is treated as a header, so the top edge padding
        // moves to position 1.
        headerEnabled = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // The edge padding starts equal to the padding between items.
        edgePadding = padding;
    }

    /**
     * Figure out whether a divider should be drawn before the given view.
     *
     * @param view       The current view whose item is being checked for divider
     * @param recyclerView The recycler view currently attached to the view
     * @return true if the underlying ViewHolder wants to have a divider with it, false otherwise.
     */
    private boolean isDividerVisible(View view, RecyclerView recyclerView) {
        // A holder that implements DividerAware decides for itself. Every other holder falls back
        // to showDividerByDefault, which stays false unless it is assigned elsewhere.
        RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
        if (viewHolder instanceof DividerAware) {
            return ((DividerAware) viewHolder).showsDivider();
        }
        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();
        int topEdgePadding = 0;
        int bottomEdgePadding = 0;
        // The first content row is position 1 when the header is enabled and 0 otherwise. For
        // example, with the header enabled and 5 items, position 1 gets the top edge padding and
        // position 4 the bottom. Because of the else, a single content row that is also the last
        // one gets only the top edge padding.
        if (position == (headerEnabled ? 1 : 0)) {
            topEdgePadding = edgePadding;
        }
        else if (position == parent.getAdapter().getItemCount() - 1) {
            bottomEdgePadding = edgePadding;
        }
        // Position 0 never reserves room for a divider. For example, a 2px divider with 16px
        // padding gives position 1 (header enabled) a top offset of 2 + 16 + 16 = 34.
        if (position > 0 && isDividerVisible(view, parent)) {
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + topEdgePadding + padding, 0, bottomEdgePadding);
            }
            else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + topEdgePadding + padding, 0, bottomEdgePadding, 0);
            }
        }
        else {
            // Without a divider, only the edge padding (if any) is reserved.
            if (orientation == LinearLayout.VERTICAL) {
                outRect.set(0, topEdgePadding, 0, bottomEdgePadding);
            }
            else {
                // In horizontal mode the "top" and "bottom" edge paddings are applied on the left
                // and right.
                outRect.set(topEdgePadding, 0, bottomEdgePadding, 0);
            }
        }
    }

    /**
     * Draws the divider on the canvas for current view based on what state the current view holder wants for the divider
     *
     * @param c           Canvas to draw the view
     * @param parent      The recycler view currently attached to the view
     * @param state       Recycler view state
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // draw the divider for subsequent items except the first item
        if (orientation == LinearLayout.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            final int intrinsicHeight = divider.getIntrinsicHeight();
            // The index starts at 1, so the first attached child gets no line, whatever its
            // adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                // if the current child wants to show the divider
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 and truncating rounds the translation so the line follows an
                    // animating child. For example, 2.6 becomes 3 and -2.6 becomes -2.
                    final int translationY = (int) (child.getTranslationY() + 0.5f);
                    // The line is drawn just above the child's top margin, in the space reserved
                    // by getItemOffsets.
                    final int bottom = child.getTop() - params.topMargin + translationY;
                    final int top = bottom - intrinsicHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else {
            // Each vertical line spans the parent's full height inside its padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            final int intrinsicWidth = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (isDividerVisible(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Rounded in the same way as the vertical case so the line tracks horizontal
                    // animations.
                    final int translationX = (int) (child.getTranslationX() + 0.5f);
                    final int right = child.getLeft() - params.leftMargin + translationX;
                    final int left = right - intrinsicWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implement this item decoration on a {@link RecyclerView.ViewHolder} class, in order to customize whether to show or
     * hide divider for the item.
     */
    public interface DividerAware {
        /**
         * Specifies whether to have/not have a divider for the item.
         *
         * @return Return false to not show a divider, true otherwise.
         */
        boolean showsDivider();
    }
}
