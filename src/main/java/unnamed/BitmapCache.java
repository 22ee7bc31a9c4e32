package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide 72x72 icons of sprite refs (DungameView.sharedBitmapCache). Without a SpriteCache a
 * temporary one is used and released again.
 */
public class BitmapCache {
    private final HashMap bitmaps = new HashMap();

    public final Bitmap get(int ref, SpriteCache spriteCache) {
        Bitmap bmp = (Bitmap) bitmaps.get(ref);
        if (bmp != null) {
            return bmp;
        }
        boolean cleanup = false;
        if (spriteCache == null) {
            cleanup = true;
            spriteCache = new SpriteCache(null);
        }
        bmp = spriteCache.createBitmap(72, 72, ref);
        bitmaps.put(ref, bmp);
        if (cleanup) {
            spriteCache.releaseAll();
        }
        return bmp;
    }

    public final Bitmap getBitmap(int ref, SpriteCache spriteCache) {
        return get(ref, spriteCache);
    }

    /** Warms the cache for a list of sprite refs (Integer) or pets (BuildingRef). */
    public final void preload(ArrayList list, SpriteCache spriteCache) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Object o = list.get(i);
            int ref = o instanceof BuildingRef ? ((BuildingRef) o).activeTemplate.spriteId : (Integer) o;
            get(ref, spriteCache);
        }
    }
}
