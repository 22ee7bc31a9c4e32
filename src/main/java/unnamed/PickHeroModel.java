package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.ProgrBarCircle;
import com.mimeno.jcross.R;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.g.PageDungeon;

import java.util.ArrayList;

/**
 * The hero picker's grid (PageDungeon.showPickHeroDialog): one card per hero with his sprite,
 * level ring, resting mark and favourite toggle. Moved from the older version's HeroPickAdapter
 * (guild/GuildPageDungeon) onto the main version's names: heroes = shown, sprites by the hero's index in
 * BoardState.cellCounts (= hero.id), itemClickListener (SelectionClickListener mode 0) toggles the
 * favourite, favClickListener (mode 1) renames the hero (long tap); a tap picks the hero as the
 * main hero and runs dismissCallback.
 */
public class PickHeroModel extends BaseAdapter {
    public ArrayList heroes;
    public ImageView[] heroIcons;
    public View.OnClickListener itemClickListener;
    public View.OnClickListener favClickListener;
    public CloudSyncActivity activity;
    public boolean showFavorites;
    public boolean firstPick;
    public LayoutInflater inflater;
    public SpriteSheet[] sprites;
    public Runnable dismissCallback;

    /** Picks the tapped hero (tag = index in cellCounts) as the main hero. */
    public final View.OnClickListener cardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object o = v.getTag();
            if (!(o instanceof Integer)) return;
            BoardState state = BoardState.instance;
            state.mainHeroIndex = (Integer) o;
            state.markChanged(true);
            if (dismissCallback != null) dismissCallback.run();
        }
    };

    /** Renames the long-tapped hero. */
    public final View.OnLongClickListener cardLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (favClickListener == null) return false;
            favClickListener.onClick(v);
            return true;
        }
    };

    @Override
    public int getCount() {
        return heroes == null ? 0 : heroes.size();
    }

    @Override
    public Object getItem(int position) {
        return heroes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Clamps a stale position to the first hero.
        if (position >= heroes.size())
            position = 0;

        boolean isNew = convertView == null;

        if (isNew) {
            convertView = inflater.inflate(R.layout.item_pick_hero, null);
            UApp.applyTheme(convertView, false);
        } else {
            // Recycled cards skip state-change animations left over from their previous hero.
            convertView.jumpDrawablesToCurrentState();
        }

        View cardLayout = convertView.findViewById(R.id.layout_hero_card);
        USpriteView usv = (USpriteView) convertView.findViewById(R.id.sprite_hero);
        FamiliarGroup hero = (FamiliarGroup) heroes.get(position);
        int heroIndex = indexOf(hero);
        usv.setAsset(heroIndex >= 0 && heroIndex < sprites.length ? sprites[heroIndex] : null, 0);

        ProgrBarCircle c = (ProgrBarCircle) convertView.findViewById(R.id.progr_lvl);
        boolean power = hero.level > 0;
        // The level ring is shown only for heroes with positive power.
        c.setVisibility(power ? View.VISIBLE : View.GONE);
        if (power) {
            GuildScreen.setupLevelCircle(c, 4, 0xFF80D080, 0xFFD0D0D0);
            PageDungeon.setupLevelCircle(c, hero);
        }

        boolean rest = hero.restTime > 0;
        View iv = convertView.findViewById(R.id.img_resting);
        iv.setVisibility(rest ? View.VISIBLE : View.GONE);

        cardLayout.setTag(heroIndex);
        cardLayout.setOnClickListener(cardClick);
        cardLayout.setOnLongClickListener(firstPick ? null : cardLongClick);

        // The favorite toggle is hidden in the favorites tab and in the forced pick.
        final boolean showFav = !showFavorites && !firstPick;
        ImageView imFav = (ImageView) convertView.findViewById(R.id.img_fav);
        imFav.setVisibility(showFav ? View.VISIBLE : View.GONE);
        if (showFav) {
            imFav.setImageResource(BoardState.instance.favoriteHeroes.contains(hero)
                    ? R.drawable.ic_fav_on : R.drawable.ic_fav_off);
            imFav.setTag(heroIndex);
            imFav.setOnClickListener(itemClickListener);
        }

        return convertView;
    }

    /** The hero's index in BoardState.cellCounts, or -1. */
    public static int indexOf(FamiliarGroup hero) {
        FamiliarGroup[] all = BoardState.instance.cellCounts;
        for (int i = 0; i < all.length; i++) {
            if (all[i] == hero) return i;
        }
        return -1;
    }
}
