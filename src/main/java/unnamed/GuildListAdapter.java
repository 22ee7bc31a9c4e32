/*
 * Keeps a list of inventory entries for a grid and turns each into a square ToolbarItem cell. The
 * list is rebuilt from the source whenever notifyDataSetChanged runs, so callers change the
 * inventory first and then notify. An Inventory source shows all of its entries. A City or
 * SpecialItem source filters the board's inventory instead. getView reuses or creates a cell,
 * styles it and binds its icon, count, tag and listeners.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.mimeno.jcross.R;
import com.mimeno.jcross.ToolbarItem;

import java.util.ArrayList;

/**
 * The item cells of a guild grid: one ToolbarItem per inventory entry, with the item's icon and
 * its count. With no source, mode 8 lists the artifacts and mode 9 the crafted items the guild
 * holds. The cell's tag is its ItemEntry.
 */
public final class GuildListAdapter extends BaseAdapter {
    public final Context context;
    /** An Inventory; a City or a SpecialItem (route) shows the goods it takes. */
    public Object source;
    public final int mode;
    public final View.OnClickListener listener;
    public View.OnLongClickListener longClickHandler;
    /** The hero whose equipment the cells show (dungeon modes). */
    public FamiliarGroup hero;
    /** Cells react to touches when not 0. */
    public int allowTouch = 1;
    public boolean highlight;
    public boolean forceRefresh;
    private final ArrayList<ItemEntry> shown = new ArrayList<>();

    public GuildListAdapter(Context context, Inventory source, int mode, View.OnClickListener listener) {
        this.context = context;
        this.source = source;
        this.mode = mode;
        this.listener = listener;
        // Collecting here gives getCount a valid list before the first notify.
        collect();
    }

    private void collect() {
        shown.clear();
        if (source instanceof Inventory) {
            shown.addAll(((Inventory) source).entries);
            return;
        }
        // For these sources the mode is ignored: only entries the source accepts, with an item of
        // category 1 to 3, are kept.
        if (source instanceof City || source instanceof SpecialItem) {
            Inventory store = BoardState.instance.inventory;
            for (ItemEntry entry : store.entries) {
                boolean takes = source instanceof City ? ((City) source).accepts(entry.id) : ((SpecialItem) source).accepts(entry.id);
                if (takes && entry.item != null && entry.item.category >= 1 && entry.item.category <= 3) {
                    shown.add(entry);
                }
            }
            return;
        }
        // Mode 8 maps to category 7 and mode 9 to category 9; any other mode asks for category -1,
        // so an entry shows only if its item has that category.
        int category = mode == 8 ? 7 : mode == 9 ? 9 : -1;
        for (ItemEntry entry : BoardState.instance.inventory.entries) {
            if (entry.item != null && entry.item.category == category) {
                shown.add(entry);
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        collect();
        forceRefresh = false;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when the list is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ToolbarItem cell = convertView instanceof ToolbarItem ? (ToolbarItem) convertView : new ToolbarItem(context);
        int size = (int) context.getResources().getDimension(R.dimen.guild_inv_itm_square);
        cell.setLayoutParams(new AbsListView.LayoutParams(size, size));
        float density = context.getResources().getDisplayMetrics().density;
        GuildScreen.styleToolbarItem(context, cell, density, true, true, -1, false, false, highlight);
        ItemEntry entry = shown.get(position);
        // The item's sortOrder is used as the icon resource; an entry without an item gets
        // resource 0.
        cell.setImageResource(entry.item == null ? 0 : entry.item.sortOrder);
        // The count text appears only above 1, e.g. 5 shows "5" while 1 shows nothing.
        cell.setBarText(1, entry.getCount() > 1 ? String.valueOf(entry.getCount()) : null);
        cell.setTag(entry);
        cell.setClickable(allowTouch != 0);
        // With touches off the cell drops its click listener too, but the long-click handler is
        // set either way.
        cell.setOnClickListener(allowTouch != 0 ? listener : null);
        cell.setOnLongClickListener(longClickHandler);
        return cell;
    }
}
