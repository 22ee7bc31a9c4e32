package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mimeno.jcross.USpriteView;

import java.util.ArrayList;

/**
 * A grid of pets (BuildingRef): the guild's nursery on the dungeon page and the pets of a level's
 * loot (GuildLootDialog). Each cell shows the pet's sprite (a coloured block while the pet sheets
 * have no art); the cell's tag is the pet, and a tap goes to clickListener (null: no taps).
 */
public class PetAdapter extends BaseAdapter {
    public final Context context;
    public final ArrayList pets;
    public final View.OnClickListener clickListener;

    public PetAdapter(Context context, ArrayList pets, View.OnClickListener clickListener) {
        this.context = context;
        this.pets = pets;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return pets == null ? 0 : pets.size();
    }

    @Override
    public Object getItem(int position) {
        return pets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        USpriteView cell = convertView instanceof USpriteView ? (USpriteView) convertView : new USpriteView(context, null);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        cell.setLayoutParams(new android.widget.AbsListView.LayoutParams(size, size));
        BuildingRef pet = (BuildingRef) pets.get(position);
        int kind = pet.activeTemplate != null ? pet.activeTemplate.kind : pet.id;
        cell.setAsset(SpriteSheet.placeholder(SpriteCache.placeholderColor(kind), 16, 16), 0);
        cell.setTag(pet);
        if (clickListener != null) cell.setOnClickListener(clickListener);
        return cell;
    }
}
