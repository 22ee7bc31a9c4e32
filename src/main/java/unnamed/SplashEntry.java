package unnamed;

/** A splash animation on a target: frames from startFrame, tinted color, after delay ms. */
public class SplashEntry {
    public Occupant target;
    public int effectId;
    public int startFrame;
    public int frameCount;
    public int color;
    public int delay;
}
