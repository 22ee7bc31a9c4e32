// Stand-in for the DragSortListView library: the app's list view with a count of fixed top items (nothing takes drops).
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;

import com.mimeno.views.CorrectListView;

public class DragSortListView extends CorrectListView {
    private int fixedItemsFromTop;

    public DragSortListView(Context context) { super(context); }

    public DragSortListView(Context context, AttributeSet attrs) { super(context, attrs); }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    /** The number of items at the top that cannot be moved. */
    public void setFixedItemsFromTop(int count) { fixedItemsFromTop = count; }

}
