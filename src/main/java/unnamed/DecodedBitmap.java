package unnamed;

import android.graphics.Bitmap;

/**
 * A decoded puzzle picture (BaseGame.decodeImage) or avatar: the bitmap and the picture's size in
 * pixels; offsetX/offsetY are the one-pixel border added around it (the picture starts there).
 */
public final class DecodedBitmap {
    public Bitmap bitmap;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
}
