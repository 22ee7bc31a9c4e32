/*
 * Click handler for items whose view tag holds an index into BoardState.instance.cellCounts. Mode
 * 0 toggles that group's membership in favoriteHeroes, marks the state changed and refreshes the
 * adapter. Any other mode opens a name dialog for the group. Views without an Integer tag are
 * ignored.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

public final class SelectionClickListener implements View.OnClickListener {
    public final int mode;
    public final PickHeroModel adapter;

    public SelectionClickListener(PickHeroModel PickHeroModel, int mode) {
        this.mode = mode;
        this.adapter = PickHeroModel;
    }

    @Override
    public final void onClick(View view) {
        switch(this.mode) {
            case 0:
                Object tag = view.getTag();
                if (tag instanceof Integer) {
                    int index = (Integer)tag;
                    BoardState state = BoardState.instance;
                    FamiliarGroup[] groups = state.cellCounts;
                    ArrayList discards = state.favoriteHeroes;
                    FamiliarGroup group = groups[index];
                    // Removes the group if present and adds it if absent, so two clicks restore
                    // the list; remove(Object) drops only the first match.
                    if (discards.contains(group)) {
                        discards.remove(group);
                    } else {
                        discards.add(group);
                    }

                    state.markChanged(true);
                    this.adapter.notifyDataSetChanged();
                }

                return;
            default:
                tag = view.getTag();
                if (tag instanceof Integer) {
                    GuildScreen.showNameDialog(this.adapter.activity, BoardState.instance.cellCounts[(Integer)tag], null, new SwitchRunnable(20, this));
                }
        }
    }
}
