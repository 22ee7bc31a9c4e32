package unnamed;

import android.graphics.Bitmap;

import com.mimeno.jcross.UApp;
import com.mimeno.jcross.USpriteView;
import com.mimeno.jcross.g.GuildMosaicView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Loads the pictures the guild shows. Kind 21 is the mosaic loader (one instance): it loads a
 * mosaic's picture, and requestIcon loads one ahead into the cache. Built on a sprite source (or
 * null: the guild map's sheet), it shows NPCs and animations in sprite views.
 */
public class BuildingIcons {
    public static BuildingIcons instance;

    public final int kind;
    public SpriteSource source;
    /** The mosaics waiting to load (queue and entries are the list under its two names). */
    public ArrayList queue;
    public ArrayList entries;
    /** Loaded pictures by mosaic index. */
    public Object cache;

    public BuildingIcons(int kind, boolean unused) {
        this.kind = kind;
    }

    public BuildingIcons(SpriteSource source) {
        this.kind = 0;
        this.source = source;
    }

    /** The mosaic's picture, grey while it is not revealed. */
    public final Bitmap loadIcon(int mosaicIndex, GuildMosaicView view, boolean gray) throws java.io.IOException {
        WeakHashMap map = cacheMap();
        Bitmap b = gray ? null : (Bitmap) map.get(mosaicIndex);
        if (b == null) {
            b = UApp.loadAsset(String.format(Locale.US, "mosaic/mosaic%d.jpg", mosaicIndex + 1), false, gray, gray, 1);
            if (b != null && !gray) {
                map.put(mosaicIndex, b);
            }
        }
        return b;
    }

    /** Loads a mosaic's picture ahead, unless it is cached. */
    public final void requestIcon(int mosaicIndex, GuildMosaicView view, boolean gray) {
        ArrayList pending = queue != null ? queue : entries;
        if (!cacheMap().containsKey(mosaicIndex)) {
            if (pending != null) {
                pending.add(mosaicIndex);
            }
            try {
                loadIcon(mosaicIndex, view, gray);
            } catch (java.io.IOException e) {
                // a missing picture is loaded again when it is shown
            }
            if (pending != null) {
                pending.remove((Integer) mosaicIndex);
            }
        }
    }

    private WeakHashMap cacheMap() {
        if (!(cache instanceof WeakHashMap)) {
            cache = new WeakHashMap();
        }
        return (WeakHashMap) cache;
    }

    private SpriteSheet sheet() {
        if (source != null) {
            return source.getSprite();
        }
        GuildScreen screen = GuildScreen.sPopupHolder == null ? null : GuildScreen.sPopupHolder.screen;
        return screen == null || screen.mapView == null ? null : screen.mapView.getSprite();
    }

    /** Shows an NPC (its frame in the sheet) in a sprite view. */
    public final void showNpc(int npcId, USpriteView view) {
        view.setAsset(sheet(), npcId);
    }

    /** Shows a frame of the sheet in a sprite view. */
    public final void setSprite(int frame, USpriteView view) {
        view.setAsset(sheet(), frame);
    }

    // ---- the dungeon's role (added by DUNGEON): pets' and beasts' sprites, drawn from the level's sheets

    /** The level whose sprites are shown (null outside a level: the guild's sheet). */
    public TileMap map;

    public BuildingIcons(TileMap map) {
        this.kind = 0;
        this.map = map;
    }

    /** Loads a sprite frame ahead; frames are drawn from the sheet when shown, so nothing waits. */
    public final void preload(int frame, PairList loaded) {
    }

    /** Asks for a beast's icon frame ahead (see preload). */
    public final void request(int frame, SpriteSource from) {
    }
}
