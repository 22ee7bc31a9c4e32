/*
 * Shared state for a pixel image view and its renderer; state, renderer and ready are volatile for
 * cross-thread visibility.
 */
package unnamed;

import com.mimeno.jcross.PixelImageView;

public final class PixelImageHolder {
    public PixelImageView imageView;
    public volatile int state;
    public volatile BaseGame renderer;
    public volatile boolean ready;
    public boolean dirty;
    public boolean locked;
}
