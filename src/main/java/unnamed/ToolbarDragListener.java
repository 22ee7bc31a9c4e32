/*
 * Lets the user drag toolbar items between the toolbars added to it. ACTION_DOWN puts a floating
 * copy of the touched item on mainLayout and tints every toolbar that refuses the item.
 * ACTION_MOVE moves the copy and calls updateHoverTarget, which sets each toolbar's insert marker.
 * ACTION_UP posts a DispatchTask for the toolbar under the copy, while ACTION_CANCEL only clears
 * the markers; both then reset the shared drag state. Only one item can be dragged at a time: the
 * fields dragged, dragView, dragParams and the touch coordinates belong to the current drag.
 */
package unnamed;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mimeno.jcross.GA;
import com.mimeno.jcross.R;
import com.mimeno.jcross.Toolbar;
import com.mimeno.jcross.ToolbarItem;
import com.mimeno.util.Util;

import java.util.ArrayList;

public final class ToolbarDragListener implements View.OnTouchListener {
    /**
     * Supplies mainLayout, which holds the floating view and is the frame for all positions, plus
     * resources and the handler.
     */
    public final GA activity;

    /**
     * downX/downY hold the latest touch point in the dragged item's own coordinates, and
     * startX/startY the point at ACTION_DOWN. offsetX/offsetY centre the floating view over the
     * item.
     */
    public float downX, downY, startX, startY, offsetX, offsetY;
    /**
     * dragged is the touched source item; dragView is its floating copy, which exists only during
     * a drag.
     */
    public ToolbarItem dragged, dragView;
    public RelativeLayout.LayoutParams dragParams;

    /**
     * Set only at the end of ACTION_DOWN; MOVE events before that are ignored.
     */
    public boolean dragging;
    /**
     * onTouch ignores any view not in this list.
     */
    public final ArrayList<ToolbarItem> registeredItems;
    public final ArrayList<Toolbar> toolbars;
    /**
     * The toolbar containing the centre of the floating view, or null; set even if that toolbar
     * refuses the item.
     */
    public Toolbar hoverToolbar;

    public ToolbarDragListener(GA activity) {
        this.activity = activity;
        registeredItems = new ArrayList<>();
        toolbars = new ArrayList<>();
    }

    /**
     * Only ToolbarItem children are registered and switched to edit mode; other children are
     * skipped.
     */
    public final void registerItems(Toolbar toolbar) {
        for (View child : toolbar.getElementsIter()) {
            if (child instanceof ToolbarItem) {
                ToolbarItem item = (ToolbarItem) child;
                registeredItems.add(item);
                item.setOnTouchListener(this);
                item.setEdit(true);
            }
        }
    }

    public final void addToolbar(Toolbar toolbar) {
        toolbars.add(toolbar);
        toolbar.setEdit(true);
        registerItems(toolbar);
    }

    /**
     * Finds the centre of the floating view in mainLayout coordinates: item position, plus finger
     * movement, plus offset, plus half the size. With the item at (100,40), the touch moved from
     * (10,10) to (30,15), offset -2 and size 48, the centre is (142,67).
     */
    public final void updateHoverTarget() {
        hoverToolbar = null;

        Util.Point pos = ViewUtils.getScreenPosition(dragged, activity.mainLayout);
        int dragX = (int) (dragParams.width * 0.5f + (pos.x + downX - startX + offsetX));
        int dragY = (int) (dragParams.height * 0.5f + (pos.y + downY - startY + offsetY));

        // The first toolbar that contains the centre becomes hoverToolbar; every other toolbar has
        // its marker cleared.
        for (Toolbar toolbar : toolbars) {
            if (hoverToolbar == null) {
                pos = ViewUtils.getScreenPosition(toolbar, activity.mainLayout);
                int x = dragX - pos.x;
                int y = dragY - pos.y;
                ToolbarItem item = dragged;
                ArrayList<View> mElements = toolbar.elements;

                if (x >= 0 && y >= 0 && x < toolbar.getWidth() && y < toolbar.getHeight()) {
                    if (!toolbar.canAcceptItem(item)) {
                        toolbar.setDragInsert(-1, 0, 0);
                    } else {
                        final int elemSize = mElements.size();
                        int ind = elemSize;
                        int rowNum = 0;
                        int elemNum = 0;

                        // When drops are enabled, the slot comes from id order on editable
                        // toolbars and is the end otherwise. A toolbar that already holds the item
                        // gets no marker.
                        if (toolbar.dropEnabled) {
                            // put item in order by id
                            if (toolbar.editable) {
                                final int newItemId = item.getItemId();
                                // Stops at the first item with a larger id: for ids 2, 5, 9 and a
                                // new id 6, ind is 2.
                                for (ind = 0; ind < elemSize; ++ind) {
                                    View child = mElements.get(ind);
                                    if (child instanceof ToolbarItem && newItemId < ((ToolbarItem) child).getItemId())
                                        break;
                                }
                            }
                            if (mElements.contains(item)) {
                                toolbar.setDragInsert(-1, 0, 0);
                            } else {
                                int sum = 0;

                                // Adds up row sizes until the total reaches ind. With rows of 3
                                // and 4 and ind 5, the totals are 3, then 7, so the item goes to
                                // row 1. Within that row the slot follows id order on editable
                                // toolbars and is the row's end otherwise.
                                if (toolbar.isRowMode()) {
                                    LinearLayout divider;
                                    final int numRows = toolbar.rows.size();
                                    for (int k = 0; k < numRows; ++k) {
                                        divider = (LinearLayout) toolbar.rows.get(k);
                                        int cc = divider.getChildCount();
                                        sum += cc;
                                        if (sum >= ind) {
                                            rowNum = k;
                                            elemNum = cc;
                                            if (toolbar.editable) {
                                                final int newItemId = item.getItemId();
                                                for (int l = 0; l < cc; ++l) {
                                                    final View child = divider.getChildAt(l);
                                                    if (child instanceof ToolbarItem
                                                            && newItemId < ((ToolbarItem) child).getItemId()) {
                                                        elemNum = l;
                                                        break;
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                                toolbar.setDragInsert(ind, rowNum, elemNum);
                            }
                        } else {
                            // When drops are disabled, the slot follows the pointer instead of the
                            // item id.
                            ind = 0;
                            if (toolbar.isRowMode()) {
                                LinearLayout divider;
                                final int numRows = toolbar.rows.size();
                                for (int k = 0; k < numRows; ++k) {
                                    divider = (LinearLayout) toolbar.rows.get(k);
                                    int cc = divider.getChildCount();
                                    int sum = ind + cc;
                                    // A row is chosen if it is the last or empty, or if the
                                    // pointer is before its far edge. Vertical toolbars compare x
                                    // with the row's right edge, or its left edge when rows are
                                    // reversed; horizontal toolbars compare y with the bottom.
                                    if (k == numRows - 1 || cc <= 0
                                            || (toolbar.vertical
                                            ? (toolbar.rowsReversed ? x > divider.getLeft() : x < divider.getRight())
                                            : y < divider.getBottom())) {
                                        // the pointer is over this row, find the slot inside it
                                        final int start = toolbar.vertical ? divider.getTop() : divider.getLeft();
                                        int l;
                                        // Child bounds are relative to the row, so the row's start
                                        // is added. The loop stops at the first child whose
                                        // midpoint lies past the pointer, and ind advances with l.
                                        for (l = 0; l < cc; ++l, ++ind) {
                                            View child1 = divider.getChildAt(l);
                                            if (toolbar.vertical) {
                                                if (y < (child1.getTop() + child1.getBottom()) / 2 + start)
                                                    break;
                                            } else {
                                                if (x < (child1.getLeft() + child1.getRight()) / 2 + start)
                                                    break;
                                            }
                                        }
                                        rowNum = k;
                                        elemNum = l;
                                        break;
                                    }
                                    // When a row is skipped, ind moves past its children; if that
                                    // reaches the element count, the slot is the end of this row.
                                    ind = sum;
                                    if (sum >= elemSize) {
                                        rowNum = k;
                                        elemNum = cc;
                                        break;
                                    }
                                }
                            } else {
                                View view;
                                // Without rows, the slot is before the first element whose
                                // midpoint lies past the pointer, or at the end.
                                for (; ind < elemSize; ++ind) {
                                    view = mElements.get(ind);
                                    if (toolbar.vertical) {
                                        if (y < (view.getTop() + view.getBottom()) / 2)
                                            break;
                                    } else {
                                        if (x < (view.getLeft() + view.getRight()) / 2)
                                            break;
                                    }
                                }
                            }
                            // dropping the item right before or after itself changes nothing
                            int curInd = item == null ? -1 : mElements.indexOf(item);
                            // For an item at index 3, ind 3 or 4 gives -1, so no marker is shown.
                            toolbar.setDragInsert(curInd != -1 && (ind == curInd || ind == curInd + 1) ? -1 : ind,
                                    rowNum, elemNum);
                        }
                    }
                    hoverToolbar = toolbar;
                } else {
                    toolbar.setDragInsert(-1, 0, 0);
                }
            } else {
                toolbar.setDragInsert(-1, 0, 0);
            }
        }
    }

    /**
     * Sets the top-left margins from the item position, finger movement and offset, then clamps
     * them inside mainLayout. With width 500 and a 48-pixel view, leftMargin stays within 0..451.
     */
    public final void positionDragView() {
        int x, y;
        Util.Point pos = ViewUtils.getScreenPosition(dragged, activity.mainLayout);
        x = (int) (pos.x + downX - startX + offsetX);
        dragParams.leftMargin = x;

        dragParams.topMargin = (int) (pos.y + downY - startY + offsetY);

        if (x < 0)
            dragParams.leftMargin = 0;
        else if (x > activity.mainLayout.getWidth() - dragParams.width - 1)
            dragParams.leftMargin = activity.mainLayout.getWidth() - dragParams.width - 1;

        y = dragParams.topMargin;
        if (y < 0)
            dragParams.topMargin = 0;
        else if (y > activity.mainLayout.getHeight() - dragParams.height - 1)
            dragParams.topMargin = activity.mainLayout.getHeight() - dragParams.height - 1;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Touches on unregistered views are consumed without effect.
        if (!(v instanceof ToolbarItem) || !registeredItems.contains(v))
            return true;

        int action = event.getAction();

        // While one item is dragged, touches on other items are ignored, and no MOVE or UP is
        // handled without a DOWN first.
        if ((dragged != null && dragged != v) || (dragged == null && action != MotionEvent.ACTION_DOWN))
            return true;

        // Event coordinates are relative to the touched item, matching what positionDragView
        // expects.
        downX = event.getX();
        downY = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                dragged = (ToolbarItem) v;

                startX = downX;
                startY = downY;

                // The floating copy is locked, shown pressed and carries the source item's image
                // and id.
                dragView = new ToolbarItem(activity);
                dragView.locked = true;
                dragView.pressed = true;

                dragView.setImageAndId(dragged.getImageBitmap(), dragged.getBitmapId());
                // The copy is 1.16 times the icon size; with a 60-pixel item and size 48, the
                // offset is 6, which centres it.
                int size = (int) (activity.getResources().getDimension(R.dimen.tb_ico_sz) * 1.16f);
                offsetX = 0.5f * (dragged.getWidth() - size);
                offsetY = 0.5f * (dragged.getHeight() - size);

                dragParams = new RelativeLayout.LayoutParams(size, size);
                positionDragView();
                // Added as the last child, so it draws above everything else in mainLayout.
                activity.mainLayout.addView(dragView, activity.mainLayout.getChildCount(), dragParams);

                dragged.setSrcDragging(true);

                // Toolbars that refuse the item are tinted, and the shared filter is created on
                // first use; highlightEnabled marks them for untinting at the end.
                for (Toolbar toolbar : toolbars) {
                    if (!toolbar.canAcceptItem(dragged)) {
                        if (Toolbar.highlightFilter == null)
                            Toolbar.highlightFilter = new PorterDuffColorFilter(-5197648, PorterDuff.Mode.MULTIPLY);
                        toolbar.getBackground().setColorFilter(Toolbar.highlightFilter);
                        toolbar.invalidate();
                        toolbar.highlightEnabled = true;
                    }
                }
                updateHoverTarget();

                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging)
                    return true;
                positionDragView();
                dragView.requestLayout();
                updateHoverTarget();
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Cancel clears all markers without dropping anything.
                    if (action == MotionEvent.ACTION_CANCEL) {
                        hoverToolbar = null;
                        for (Toolbar toolbar : toolbars) {
                            toolbar.setDragInsert(-1, 0, 0);
                        }
                    } else {
                        // The target is recomputed at the final position, and a drop happens only
                        // if the marker is valid. The move is posted to the handler, so it runs
                        // after this touch event returns.
                        updateHoverTarget();
                        if (hoverToolbar != null) {
                            final int dragInd = hoverToolbar.getDragInsertInd();
                            if (dragInd != -1) {
                                hoverToolbar.setDragInsert(-1, 0, 0);
                                final ToolbarItem finalDragged = dragged;
                                final Toolbar finalHoverToolbar = hoverToolbar;
                                activity.getHandler()
                                        .post(new DispatchTask(this, finalDragged, finalHoverToolbar, dragInd, 1));
                            }
                        }
                    }
                    // Removes the tint from every toolbar tinted at ACTION_DOWN.
                    for (Toolbar toolbar : toolbars) {
                        if (toolbar.highlightEnabled) {
                            toolbar.getBackground().setColorFilter(null);
                            toolbar.invalidate();
                            toolbar.highlightEnabled = false;
                        }
                    }
                }
                // Reached on both UP and CANCEL: the source item is restored, the copy is removed
                // and all drag state is reset so the next DOWN starts fresh.
                if (dragged != null && dragging)
                    dragged.setSrcDragging(false);
                if (dragView != null) {
                    activity.mainLayout.removeView(dragView);
                    dragView = null;
                    dragParams = null;
                }
                hoverToolbar = null;
                dragged = null;
                dragging = false;
                return true;
        }
        return true;
    }

}
