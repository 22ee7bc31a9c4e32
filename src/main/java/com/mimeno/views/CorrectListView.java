/*
 * A list that defers scroll targets: setSelectionFromTopFixed selects a position at once and also
 * stores it with an offset, which layoutChildren reapplies before the next layout.
 * ensureVisibleChat instead records a target and a direction. After layout, that target row is
 * slid down so its bottom sits near the list's lower edge, with an animated finish on long forward
 * moves.
 */
package com.mimeno.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.mimeno.util.Util;

import unnamed.ListController;

public class CorrectListView extends ListView implements ListController {
    public int pendingPosition = -1;
    public int pendingOffset = 0;

    public int chatPosition = -1;
    public boolean scrollForward;

    public CorrectListView(Context context) {
        super(context);

    }

    public CorrectListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CorrectListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    public void centerToPosition(int pos, int y) {
        if (getCount() <= 0) return;

        if (pos < 0) pos = 0;
        if (pos >= getCount()) pos = getCount() - 1;

        int visCount = (getLastVisiblePosition() -
                getFirstVisiblePosition() + 1);
        pos -= visCount / 2;

        if (pos < 0) pos = 0;
        setSelectionFromTopFixed(pos, y);
    }

    public void ensureVisible(int pos) {
        // Stopping any running fling or smooth scroll first keeps it from carrying the list away
        // from the new position.
        smoothScrollBy(0, 0);

        if (pos < 0 || pos >= getCount()) return;

        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();

        if (pos < first)
            setSelectionFromTopFixed(pos, 0);
        else if (pos >= last)
            setSelectionFromTopFixed(
                    pos - (last - first) + 2, 0);
    }

    public void ensureVisibleChat(int pos) {
        smoothScrollBy(0, 0);

        if (pos < 0 || pos >= getCount()) return;

        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();

        // Rows from first up to just before last are left in place; the last visible row counts as
        // out of view.
        if (pos >= first && pos < last) return;

        chatPosition = pos;
        scrollForward = pos >= last;

        setSelectionFromTop(pos, 0);
    }

    @Override
    public void getExactScrollPos(Util.Point point) {
        point.x = getFirstVisiblePosition();
        View child = (getCount() > 0)
                ? getChildAt(0) : null;
        point.y = (child != null) ? child.getTop() : 0;
    }

    @Override
    public final void layoutChildren() {
        if (pendingPosition >= 0) {
            setSelectionFromTop(pendingPosition, pendingOffset);
            pendingPosition = -1;
        }
        super.layoutChildren();

        if (chatPosition >= 0) {
            // Position 0, and any row that layout did not place first, stays at the top. Each
            // request adjusts the list once, because chatPosition is cleared below.
            if (chatPosition > 0 && getChildCount() > 0) {
                if (getFirstVisiblePosition() == chatPosition) {
                    View child = getChildAt(0);
                    if (child != null) {
                        int bottom = child.getBottom();
                        int listH = getHeight();

                        float dens = getContext().getResources()
                                .getDisplayMetrics().density;
                        float maxShift = 150.0f * dens;
                        float edge = 50.0f * dens;

                        // Measures the free space below the row, less a 50 dp edge. At density 2
                        // the edge is 100 px and the cap is 300 px, so a 1200 px list with the row
                        // bottom at 200 has a space of 900.
                        int space = listH - bottom - (int) edge;
                        if (space > 0) {
                            // A forward move with more space than the cap jumps 1200 px, then
                            // animates 300 px back over 500 ms. That nets the same 900 px a
                            // backward move makes at once, leaving the row's bottom 100 px above
                            // the list bottom.
                            if (scrollForward
                                    && space > maxShift) {
                                scrollListBy((int) -(space + maxShift));
                                smoothScrollBy((int) maxShift, 500);
                            }
                            else
                                scrollListBy(-space);
                        }
                    }
                }
            }
            chatPosition = -1;
        }
    }

    @Override
    public void scrollToTop() {
        setSelectionAfterHeaderView();
    }

    public void scrollToTopFixed() {
        smoothScrollBy(0, 0);
        setSelectionFromTopFixed(0, 0);
    }

    @Override
    public void setExactScrollPos(Util.Point point) {
        setSelectionFromTopFixed(point.x, point.y);
    }

    public void setSelectionFromTopFixed(int pos, int y) {
        setSelectionFromTop(pos, y);
        pendingPosition = pos;
        pendingOffset = y;
    }
}
