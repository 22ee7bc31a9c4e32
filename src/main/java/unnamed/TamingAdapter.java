package unnamed;

import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;

/**
 * The guild's taming list (ActionClickListener6 0): the bestiary's rows (BestiaryAdapter) with the icons of the four
 * taming slots, the filter that darkens what is not tamed yet and the guild screen it belongs to.
 */
public class TamingAdapter extends BestiaryAdapter {
    public ImageView[] icons;
    public PorterDuffColorFilter darkFilter;
    public GuildScreen screen;
}
