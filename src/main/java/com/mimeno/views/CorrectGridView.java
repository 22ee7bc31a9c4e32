/*
 * A grid that implements the list controller by deferring scroll targets. setSelectionFromTopFixed
 * selects a position at once and also stores it with a pixel offset; layoutChildren applies both
 * on the next layout and then clears them. getExactScrollPos and setExactScrollPos save and
 * restore a scroll state as a pair: the first visible position and the first child's top.
 * onMeasure bounds wrap-content heights, enforces the minimum height and sets equal side padding
 * to center the columns.
 */
package com.mimeno.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.mimeno.util.Util;

import unnamed.AttrIds;
import unnamed.ListController;

public class CorrectGridView extends GridView implements ListController {
    /**
     * A position of -1 means nothing waits for the next layout, and an offset of 0 means no extra
     * scroll.
     */
    public int pendingPosition = -1;
    public int pendingOffset = 0;

    public float centeredWidth = 0.0f;

    public int columnWidth = 0;
    public int horizontalSpacing = 0;
    public int sidePadding = 0;
    public int maxColumns = 0;
    public int topPadding = 0;
    public int bottomPadding = 0;

    /**
     * Holds the last padding onMeasure applied. The -1 start value forces the first centering pass
     * to set it, and later passes reset padding only when it changes.
     */
    public int lastCenterPadding = -1;

    public CorrectGridView(Context context) {
        super(context);

    }

    public CorrectGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = context.obtainStyledAttributes(
                attrs, AttrIds.ATTRS_GROUP_C);
        centeredWidth = ta.getDimensionPixelSize(1, 0);
        ta.recycle();
    }

    public CorrectGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(
                attrs, AttrIds.ATTRS_GROUP_C);
        centeredWidth = ta.getDimensionPixelSize(1, 0);
        ta.recycle();
    }

    @Override
    public void centerToPosition(int pos, int y) {
        if (getCount() <= 0) return;

        if (pos < 0) pos = 0;
        if (pos >= getCount()) pos = getCount() - 1;

        int visCount = (getLastVisiblePosition() -
                getFirstVisiblePosition() + 1);
        // Shifting back by half the visible count puts the target near the middle: with items 10
        // to 19 visible, 20 becomes 15.
        pos -= visCount / 2;

        if (pos < 0) pos = 0;
        setSelectionFromTopFixed(pos, y);
    }

    public void ensureVisible(int pos) {
        if (pos < 0 || pos >= getCount()) return;

        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();

        // A position above the view goes to the top. One at or past the last visible position
        // moves the view forward: first 10, last 19 and pos 25 give 25 - 9 + 2 = 18.
        if (pos < first)
            setSelectionFromTopFixed(pos, 0);
        else if (pos >= last)
            setSelectionFromTopFixed(
                    pos - (last - first) + 2, 0);
    }

    @Override
    public void getExactScrollPos(Util.Point point) {
        point.x = getFirstVisiblePosition();
        View child = (getCount() > 0)
                ? getChildAt(0) : null;
        // The first child's top is negative when that child is partly scrolled off, for example
        // -30 when 30 pixels are hidden.
        point.y = (child != null) ? child.getTop() : 0;
    }

    @Override
    public final void layoutChildren() {
        // The stored position is reapplied before the base class lays out children. The offset is
        // applied only afterwards, once rows exist; scrolling by -offset pushes the target row
        // offset pixels down.
        if (pendingPosition >= 0) {
            setSelection(pendingPosition);
            pendingPosition = -1;
        }
        super.layoutChildren();
        if (pendingOffset != 0) {
            scrollListBy(-pendingOffset);
            pendingOffset = 0;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        ViewGroup.LayoutParams layout = getLayoutParams();
        // A wrap-content grid given no height limit is measured under a large AT_MOST limit
        // instead, so the base grid sizes itself to its content.
        if (layout != null && layout.height == ViewGroup.LayoutParams.WRAP_CONTENT
                && heightMode == MeasureSpec.UNSPECIFIED) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                    65535, MeasureSpec.AT_MOST);
            heightMode = MeasureSpec.AT_MOST;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int minHeight = getMinimumHeight();
        if (minHeight > 0) {
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

            // The measured height is raised to the minimum and never lowered. Under AT_MOST the
            // minimum is first capped by the limit: measured 100, minimum 300 and limit 250 give
            // 250.
            if (heightMode == MeasureSpec.UNSPECIFIED
                    || heightMode == MeasureSpec.AT_MOST) {
                int newHeight = getMeasuredHeight();

                if (heightMode == MeasureSpec.AT_MOST)
                    newHeight = Math.min(maxHeight, minHeight);
                else
                    newHeight = minHeight;
                newHeight = Math.max(getMeasuredHeight(),
                        newHeight);

                setMeasuredDimension(getMeasuredWidth(), newHeight);
            }
        }

        if (columnWidth > 0) {
            int width = getMeasuredWidth();
            int actWidth = width - sidePadding * 2;

            // Counts the columns that fit between the side paddings, with spacing between them,
            // capped at maxColumns. Width 1000, side 20, column 200, spacing 10 and max 3 give 970
            // / 210 = 4, capped to 3, so the content is 620 wide and the padding 190 per side.
            int columns = (actWidth + horizontalSpacing)
                    / (columnWidth + horizontalSpacing);
            if (columns > maxColumns)
                columns = maxColumns;
            int actWidth2 = columns * columnWidth;
            int centeredWidth = actWidth2 + (columns - 1)
                    * horizontalSpacing;
            int padding = (width - centeredWidth) / 2;

            if (lastCenterPadding != padding) {
                setPadding(padding, topPadding, padding,
                        bottomPadding);
                lastCenterPadding = padding;
            }
        } else if (centeredWidth >= 1.0f) {
            int width = getMeasuredWidth();
            // Centers the width read from attribute index 1 instead: a width of 1000 with 600
            // gives a padding of 200.
            int padding = (int) ((width
                    - centeredWidth) / 2.0f);
            if (lastCenterPadding != padding) {
                setPadding(padding, topPadding, padding,
                        bottomPadding);
                lastCenterPadding = padding;
            }
        }
    }

    @Override
    public void scrollToTop() {
        ListAdapter prevAdapter = getAdapter();
        if (prevAdapter != null) {
            // Detaching and reattaching the adapter makes the grid rebuild its rows from the data
            // before the first item is selected.
            setAdapter(null);
            setAdapter(prevAdapter);
        }

        setSelection(0);
    }

    @Override
    public void setExactScrollPos(Util.Point point) {
        setSelectionFromTopFixed(point.x, point.y);
    }

    public void setSelectionFromTopFixed(int pos, int y) {
        setSelection(pos);
        pendingPosition = pos;
        pendingOffset = y;
    }

    public void setupCentered(int columnWidth, int horizontalSpacing,
                              int sidePadding, int topPadding, int bottomPadding, int maxColumns) {
        this.columnWidth = columnWidth;
        this.horizontalSpacing = horizontalSpacing;
        this.sidePadding = sidePadding;
        this.maxColumns = maxColumns;
        this.topPadding = topPadding;
        this.bottomPadding = bottomPadding;

        // The first visible position is read before the column change and selected again
        // afterwards, unless the grid was already at the start.
        int prev = getFirstVisiblePosition();

        setColumnWidth(columnWidth);
        setHorizontalSpacing(horizontalSpacing);
        requestLayout();

        if (prev > 0) setSelection(prev);
    }
}
