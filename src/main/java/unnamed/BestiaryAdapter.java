package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The bestiary of a dungeon level's biome (BestiaryDialogs.showBestiaryDialog): one row per beast
 * of the biome up to visibleCount, with its name and how many the heroes defeated (capped at 20);
 * a beast never defeated shows "???".
 */
public class BestiaryAdapter extends BaseAdapter {
    public BaseActivity activity;
    public BuildingIcons icons;
    public LayoutInflater inflater;
    public float density;
    public int levelIndex;
    public int tier;
    public int[] beastIds;
    public int[] killCounts;
    public int visibleCount;

    @Override
    public int getCount() {
        return visibleCount;
    }

    @Override
    public Object getItem(int position) {
        return GameTables.findReward(beastIds[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        int pad = (int) (8 * density);
        row.setPadding(pad, pad, pad, pad);
        int kills = Ranges.clamp(killCounts[position], 0, 20);
        Breed beast = GameTables.findReward(beastIds[position]);
        String name = kills > 0 && beast != null && beast.getTextResId() != 0
                ? activity.getString(beast.getTextResId()) : "???";
        row.setText(kills > 0 ? name + "  x" + kills : name);
        return row;
    }
}
