package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.R;
import com.mimeno.jcross.g.PageHall;

import java.util.ArrayList;

/**
 * The rows of the guild hall's selected list (BoardState.cost): place, avatar, name and score with the
 * tab's reward icons; the signed-in player's own entry is bold, and follows the list when it is not in it.
 * A row's tag is its RankEntry (the page's click handler opens the player's card).
 */
public final class HallListAdapter extends BaseAdapter {
    public final PageHall page;

    public HallListAdapter(PageHall page) {
        this.page = page;
    }

    /** The rows of the selected tab: its entries, then the own entry when it is not among them. */
    public final ArrayList rows() {
        TopList list = (TopList) page.tabLists.get(BoardState.instance.cost);
        ArrayList rows = new ArrayList(list.entries);
        if (list.self != null && !rows.contains(list.self)) {
            rows.add(list.self);
        }
        return rows;
    }

    @Override
    public int getCount() {
        return page.tabLists == null || page.loading != 0 ? 0 : rows().size();
    }

    @Override
    public Object getItem(int position) {
        return rows().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Context context = parent.getContext();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.guild_hall_row, parent, false);
            view.setOnClickListener(page.clickHandler);
        }
        RankEntry entry = (RankEntry) getItem(position);
        view.setTag(entry);
        TextView name = (TextView) view.findViewById(R.id.tvName);
        name.setText(PageHall.formatRank(entry.place) + entry.name);
        name.setTypeface(null, entry.current ? Typeface.BOLD : Typeface.NORMAL);
        int size = (int) context.getResources().getDimension(R.dimen.guild_top_trophy_sz);
        SpannableStringBuilder score = new SpannableStringBuilder();
        PageHall.appendReward(context, score, entry, BoardState.instance.cost, size, size);
        ((TextView) view.findViewById(R.id.tvScore)).setText(score);
        AvaView avatar = (AvaView) view.findViewById(R.id.avatar);
        avatar.setMapIdAndVisibility(page.activity, entry.avatarId, SelectionActions.instance, View.INVISIBLE);
        return view;
    }
}
