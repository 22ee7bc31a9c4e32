package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.mimeno.jcross.USpriteView;

/**
 * The sprite sheets of one dungeon view, indexed like a sprite ref: ref >>> 9 is the sheet, the
 * low 9 bits the frame (ref 0x1205 is sheet 9, frame 5). Slots 9 and 10 hold hero sheets, 31..37
 * the allies'. A sheet without art resolves to null and is drawn as a plain block.
 */
public class SpriteCache {
    public static final int SHEETS = 64;
    public final Object sprites = new SpriteSheet[SHEETS];
    public final TileMap map;
    private final RectF tmpRect = new RectF();

    public SpriteCache(TileMap map) {
        this.map = map;
    }

    public final SpriteSheet sheetOf(int ref) {
        int sheet = ref >>> 9;
        return sheet >= 0 && sheet < SHEETS ? ((SpriteSheet[]) sprites)[sheet] : null;
    }

    /** Draws the frame of ref fitted into a new sx by sy bitmap; a sheet without art gives a block. */
    public final Bitmap createBitmap(int sx, int sy, int ref) {
        Bitmap bmp = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        SpriteSheet sheet = sheetOf(ref);
        if (sheet != null) {
            tmpRect.set(0, 0, sx, sy);
            sheet.draw(canvas, ref & 0x1ff, tmpRect, paint);
        } else {
            paint.setColor(placeholderColor(ref));
            canvas.drawRect(sx * 0.1f, sy * 0.1f, sx * 0.9f, sy * 0.9f, paint);
        }
        return bmp;
    }

    /** Shows the frame of ref in the view. */
    public final void loadInto(int ref, USpriteView view) {
        view.setAsset(sheetOf(ref), ref & 0x1ff);
    }

    public final void releaseAll() {
        SpriteSheet[] sheets = (SpriteSheet[]) sprites;
        for (int i = 0; i < sheets.length; i++) {
            if (sheets[i] != null) {
                sheets[i].release();
                sheets[i] = null;
            }
        }
    }

    /** A distinct opaque colour per sheet and frame, so placeholder blocks tell kinds apart. */
    public static int placeholderColor(int ref) {
        int h = ref * 0x9E3779B1;
        return Color.rgb(64 + ((h >>> 8) & 127), 64 + ((h >>> 16) & 127), 64 + ((h >>> 24) & 127));
    }
}
