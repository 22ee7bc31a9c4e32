package unnamed;

import android.view.View;
import android.widget.BaseAdapter;

import com.mimeno.jcross.UApp;

import java.util.ArrayList;

/**
 * A click listener with several roles picked by mode (one merged class of the given code). The
 * roles written so far:
 * 17: the hero picker's favourites/all tabs (dialog = favourites button, second = PickHeroModel,
 *     third = all button).
 * 10: the classes dialog's learn button (ComponentHolder).
 * 19: the treasure map's start button (ExpeditionClickListener).
 * The other creators (TraceHelper mode 0,
 * TaskRunnable2 reading `dialog`) keep their fields; their cases are for their owners to add.
 */
public class ViewSwitchListener implements View.OnClickListener {
    public final Object dialog;
    public final Object second;
    public final Object third;
    public final int mode;
    public final boolean flag;

    public ViewSwitchListener(Object dialog, Object second, Object third, int mode) {
        this(dialog, second, third, mode, false);
    }

    public ViewSwitchListener(Object dialog, Object second, Object third, int mode, boolean flag) {
        this.dialog = dialog;
        this.second = second;
        this.third = third;
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 17: {
                View btnFav = (View) dialog;
                View btnAll = (View) third;
                PickHeroModel model = (PickHeroModel) second;
                boolean favs = v == btnFav;
                if (favs == model.showFavorites) return;
                model.showFavorites = favs;
                btnFav.setSelected(favs);
                btnAll.setSelected(!favs);
                UApp.instance.putBool("DNG_PICK_HEROES_FAVS", favs);
                ArrayList list = model.heroes;
                if (favs) {
                    list.clear();
                    list.addAll(BoardState.instance.favoriteHeroes);
                } else {
                    com.mimeno.jcross.g.PageDungeon.sortHeroes(list);
                }
                model.notifyDataSetChanged();
                return;
            }
            case 10: {
                // The classes dialog's learn button (ComponentHolder.bindClassSkills): dialog = the
                // ComponentHolder, second = the Booster, third = the inflater. The class level's
                // requirement is paid and the level learned; the rows are bound again and the dialog's
                // callback runs.
                ComponentHolder holder = (ComponentHolder) dialog;
                GuildScreen screen = (GuildScreen) holder.registry;
                if (screen.isClickAllowed(holder, true) && ((Booster) second).learn()) {
                    BoardState.instance.persist();
                    screen.playSound(com.mimeno.jcross.R.raw.learn, true);
                    holder.bindClassSkills((android.view.LayoutInflater) third, false);
                    if (holder.deferredDependencies != null) {
                        ((Runnable) holder.deferredDependencies).run();
                    }
                }
                return;
            }
            case 19: {
                // The treasure map's start button (ExpeditionClickListener): dialog = the expedition page,
                // second = the map's dialog, third = the map's inventory entry. Pays the map's costs and
                // starts its expedition, then closes the dialog and redraws the page.
                com.mimeno.jcross.g.Pages.PageExpedition page = (com.mimeno.jcross.g.Pages.PageExpedition) dialog;
                ((android.app.Dialog) second).dismiss();
                if (BoardState.instance.startExpedition(((ItemEntry) third).item.itemId)) {
                    page.screen.playSound(com.mimeno.jcross.R.raw.sound_expedition_start, true);
                    page.inventoryAdapter.notifyDataSetChanged();
                    page.updateMap();
                    page.refreshBuffs();
                }
                return;
            }
            default:
                return;
        }
    }
}
