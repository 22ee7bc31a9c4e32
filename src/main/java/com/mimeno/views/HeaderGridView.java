/*
 * A GridView that shows full-width header views above the items of a caller's adapter. Headers
 * must be added before setAdapter; setAdapter then wraps the caller's adapter so that each header
 * takes one whole row of numColumns positions. The first cell of that row returns the header's
 * container, and the other cells return invisible blocker views of the same height. onMeasure
 * passes the resolved column count into the wrapper, which recomputes its positions and notifies
 * observers. Child clipping is kept off so that a header container, measured to the grid's full
 * width, can draw past its own cell across the row.
 */
package com.mimeno.views;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class HeaderGridView extends GridView {

    /**
     * Per-header record: the caller's view, the container that wraps it, the value getItem returns
     * for the header cell, and whether that cell can be enabled.
     */
    private static class HeaderViewInfo {
        public View view;
        public ViewGroup container;
        public Object data;
        public boolean selectable;
    }
    
    private int numColumns = 3;
    /**
     * Holds HeaderViewInfo entries. The wrapper adapter keeps this same list, so a header added
     * after setAdapter shows up once notifyDataChanged runs.
     */
    private ArrayList headerViews = new ArrayList();

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableChildClipping();
    }
    
    /**
     * Goes straight to the superclass because the override below drops every call.
     */
    private void disableChildClipping() {
        super.setClipChildren(false);
    }
    
    /**
     * Drops every call so that clipping stays off after the constructor disables it.
     */
    @Override public void setClipChildren(boolean enabled) {
        // Ignore
    }
    
    /**
     * If a plain adapter was set while no headers existed, it was never wrapped, so adding a
     * header now throws. If a wrapper is present, it is told to recompute so its count includes
     * the new row.
     */
    public void addHeaderView(View view, Object data, boolean selectable) {
        ListAdapter adapter = getAdapter();
        if (adapter != null && !(adapter instanceof HeaderListAdapter)) {
            throw new IllegalStateException(
                    "Cannot add header view to grid -- setAdapter has already been called.");
        }
        HeaderViewInfo info = new HeaderViewInfo();
        HeaderContainer container = new HeaderContainer(getContext());
        container.addView(view);
        info.view = view;
        info.container = container;
        info.data = data;
        info.selectable = selectable; 
        headerViews.add(info);
        if (adapter != null) {
            ((HeaderListAdapter) adapter).notifyDataChanged();
        }
    }
    
    public int getHeaderViewCount() {
        return headerViews.size();
    }
    
    /**
     * The column count is read after super.onMeasure has resolved it; the wrapper only notifies
     * when the value actually changes.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof HeaderListAdapter) {
            int numColumns = getNumColumns();
            ((HeaderListAdapter) adapter).setNumColumns(numColumns);
        }
    }
    
    @Override public void setAdapter(ListAdapter adapter) {
        if (headerViews.size() > 0) {
            HeaderListAdapter headerAdapter = new HeaderListAdapter(headerViews, adapter);
            int numColumns = getNumColumns();
            // getNumColumns may not be a positive count before the first measure, and
            // setNumColumns rejects values below 1, so the wrapper keeps its default of 1 until
            // onMeasure supplies a real count.
            if (numColumns > 1) {
                headerAdapter.setNumColumns(numColumns);
            }
            super.setAdapter(headerAdapter);
        } else {
            // With no headers the adapter is passed through unwrapped, which makes any later
            // addHeaderView throw.
            super.setAdapter(adapter);
        }
    }

    private static class HeaderListAdapter implements WrapperListAdapter, Filterable {

        ArrayList headerViewInfos;
        private final boolean wrappedIsFilterable;
        final private ListAdapter wrappedAdapter;
        private final DataSetObservable observable = new DataSetObservable();
        boolean allHeadersEnabled;
        /**
         * Width of each header row in positions; it must be at least 1 because the position math
         * below divides by it.
         */
        private int numColumns = 1;

        public HeaderListAdapter(ArrayList headerViewInfos, ListAdapter adapter) {
            wrappedAdapter = adapter;
            wrappedIsFilterable = adapter instanceof Filterable;

            if (headerViewInfos == null)
                throw new IllegalArgumentException("headerViewInfos cannot be null");
            this.headerViewInfos = headerViewInfos;
            allHeadersEnabled = computeAllHeadersEnabled(headerViewInfos);
        }
        
        private boolean computeAllHeadersEnabled(ArrayList headerViewInfos) {
            if (headerViewInfos != null) {
                Iterator it = headerViewInfos.iterator();
                while (it.hasNext()) {
                    HeaderViewInfo info = (HeaderViewInfo) it.next();
                    if (!info.selectable) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            ListAdapter adapter = wrappedAdapter;
            return adapter == null || (allHeadersEnabled && adapter.areAllItemsEnabled());
        }

        public int getHeaderCount() {
            return headerViewInfos.size();
        }

        public void notifyDataChanged() {
            allHeadersEnabled = computeAllHeadersEnabled(headerViewInfos);
            observable.notifyChanged();
        }
        
        public void setNumColumns(int numColumns) {
            if (numColumns < 1) {
                throw new IllegalArgumentException("Number of columns must be 1 or more");
            }
            if (this.numColumns != numColumns) {
                this.numColumns = numColumns;
                notifyDataChanged();
            }
        }

        @Override
        public int getCount() {
            if ( wrappedAdapter != null) {
                // Example: 2 headers, 3 columns and 10 wrapped items give 2*3+10 = 16 positions.
                return getHeaderCount() * numColumns
                        + wrappedAdapter.getCount();
            } else {
                return getHeaderCount() * numColumns;
            }
        }

        @Override
        public Filter getFilter() {
            return wrappedIsFilterable ? ((Filterable) wrappedAdapter).getFilter() : null;
        }

        @Override
        public Object getItem(int position) {
            int headerCount = getHeaderCount() * numColumns;
            if (position < headerCount) {
                // With 3 columns, position 3 is the first cell of header 1 and returns its data,
                // position 4 is a filler cell and returns null, and position 6 maps to wrapped
                // item 0.
                if (position % numColumns == 0) {
                    return ((HeaderViewInfo) headerViewInfos.get(position / numColumns)).data;
                }
                return null;
            }
            int adjPosition = position - headerCount;
            if (wrappedAdapter == null || adjPosition >= wrappedAdapter.getCount()) {
                throw new ArrayIndexOutOfBoundsException(position);
            }

            return wrappedAdapter.getItem(adjPosition);
        }

        @Override
        public long getItemId(int position) {
            int headerCount = getHeaderCount() * numColumns;
            if (wrappedAdapter != null && position >= headerCount) {
                int adjPosition = position - headerCount;
                if (adjPosition < wrappedAdapter.getCount()) {
                    return wrappedAdapter.getItemId(adjPosition);
                }
            }
            // Header and filler cells, and positions past the wrapped items, all report -1.
            return -1;
        }

        @Override
        public int getItemViewType(int position) {
            int headerCount = getHeaderCount() * numColumns;
            
            // Filler cells get the view type numbered wrappedCount, the extra type added by
            // getViewTypeCount, so blockers are recycled only as blockers and never as item views.
            if (position < headerCount && position % numColumns != 0) {
                // Disabled item
                return wrappedAdapter != null ? wrappedAdapter.getViewTypeCount() : 1;
            }
            
            int adjPosition = position;
            if (wrappedAdapter != null && position >= headerCount) {
                adjPosition = position - headerCount;
                if (adjPosition < wrappedAdapter.getCount()) {
                    return wrappedAdapter.getItemViewType(adjPosition);
                }
            }

            // Header cells use the platform's header/footer type, which keeps their containers out
            // of view recycling.
            return ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCount = getHeaderCount() * numColumns;
            // Each header cell returns the same container instance on every call, so the header
            // view stays attached to one parent.
            if (position < headerCount) {
                View containerView = ((HeaderViewInfo) headerViewInfos.get(position / numColumns)).container;
                if (position % numColumns == 0) {
                    return containerView;
                }
                // Return a blocker view
                if (convertView == null) {
                    convertView = new View(parent.getContext());
                }
                convertView.setVisibility(View.INVISIBLE);
                // Gives the blocker the container's last laid-out height so that the filler cells
                // keep the row as tall as the header. The value is 0 before the container has been
                // laid out.
                convertView.setMinimumHeight(containerView.getHeight());
                return convertView;
            }
            int adjPosition = position - headerCount;
            if (wrappedAdapter == null || adjPosition >= wrappedAdapter.getCount()) {
                throw new ArrayIndexOutOfBoundsException(position);
            }
            return wrappedAdapter.getView(adjPosition, convertView, parent);
        }

        @Override
        public int getViewTypeCount() {
            if (wrappedAdapter != null) {
                // The single extra type is the one used by filler cells; with no wrapped adapter,
                // types 0 and 1 are reserved.
                return wrappedAdapter.getViewTypeCount() + 1;
            } else {
                return 2;
            }
        }

        @Override
        public boolean hasStableIds() {
            if (wrappedAdapter != null) {
                return wrappedAdapter.hasStableIds();
            }
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Reports not empty whenever any header exists, even if the wrapped adapter has no
            // items.
            return (wrappedAdapter == null || wrappedAdapter.isEmpty()) && getHeaderCount() == 0;
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCount = getHeaderCount() * numColumns;
            if (position < headerCount) {
                // Only the first cell of a selectable header can be enabled; filler cells are
                // never enabled.
                return position % numColumns == 0 
                        && ((HeaderViewInfo) headerViewInfos.get(position / numColumns)).selectable;
            }
            int adjPosition = position - headerCount;
            if (wrappedAdapter == null || adjPosition >= wrappedAdapter.getCount()) {
                throw new ArrayIndexOutOfBoundsException(position);
            }
            return wrappedAdapter.isEnabled(adjPosition);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registered with both sources: the local observable fires on header or column
            // changes, and the wrapped adapter fires on its own data changes.
            observable.registerObserver(observer);
            if (wrappedAdapter != null) {
                wrappedAdapter.registerDataSetObserver(observer);
            }
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
            if (wrappedAdapter != null) {
                wrappedAdapter.unregisterDataSetObserver(observer);
            }
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }
    }
    
    private class HeaderContainer extends FrameLayout {
        
        public HeaderContainer(Context context) {
            super(context);
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            // Constrain view to available width
            int width = HeaderGridView.this.getMeasuredWidth() 
                    - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
            wSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.getMode(wSpec));
            super.onMeasure(wSpec, hSpec);
        }
    }    
}
