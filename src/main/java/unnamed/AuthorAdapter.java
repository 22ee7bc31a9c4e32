package unnamed;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimeno.jcross.AvaView;
import com.mimeno.jcross.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The best authors of the author dialog (TraceHelper.showAuthorDialog): the rows of the selected page
 * (NamedCounter: name and score) with their avatars. A row's tag is the author's name: a tap on the name
 * picks the author (primaryListener), on the avatar opens that author's dialog (secondaryListener).
 */
public final class AuthorAdapter extends BaseAdapter implements ActionModeListener {
    /** The top list's mode (0 all, 1 black-and-white, 2 colour) its rows follow (ActionClickListener 1). */
    public int selectedMode;

    public BaseActivity activity;
    public Dialog dialog;
    public ArrayList pages;
    public int page;
    public AuthorDialogListener listener;
    public AuthorClickHandler clickHandler;
    public String authorName;
    public ListView listView;
    public AvaView avatar;
    public DialogItemClickListener primaryListener, secondaryListener;
    /** avatar (puzzle id) by author name, from the web API */
    public final HashMap avatars = new HashMap();

    public final ArrayList rows() {
        return pages == null || page >= pages.size() ? new ArrayList() : (ArrayList) pages.get(page);
    }

    /** Shows page index (0 all, 1 black-and-white, 2 colour). */
    public final void select(int index) {
        page = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows().size();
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
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.guild_hall_row, parent, false);
        }
        NamedCounter row = (NamedCounter) getItem(position);
        TextView name = (TextView) view.findViewById(R.id.tvName);
        name.setText((position + 1) + ". " + row.name);
        name.setTag(row.name);
        name.setOnClickListener(listener != null ? primaryListener : secondaryListener);
        ((TextView) view.findViewById(R.id.tvScore)).setText(String.valueOf(row.count));
        AvaView ava = (AvaView) view.findViewById(R.id.avatar);
        ava.setTag(row.name);
        ava.setOnClickListener(secondaryListener);
        Integer id = (Integer) avatars.get(row.name);
        ava.setMapIdAndVisibility(activity, id == null ? 0 : id, SelectionActions.instance, View.INVISIBLE);
        return view;
    }

    /** Visible rows follow the avatar downloads. */
    @Override
    public void updateAvatar(SelectionActions actions, boolean started, boolean finished, ArrayList batch) {
        if (listView == null) {
            return;
        }
        for (int i = 0; i < listView.getChildCount(); i++) {
            View ava = listView.getChildAt(i).findViewById(R.id.avatar);
            if (ava instanceof AvaView) {
                ((AvaView) ava).tryLoadMap(activity, actions, started, batch);
            }
        }
        if (avatar != null) {
            avatar.tryLoadMap(activity, actions, started, batch);
        }
    }
}
