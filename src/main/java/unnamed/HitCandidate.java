package unnamed;

/** A strike shown from (startX, startY) to (endX, endY) on its target, for duration ms. */
public class HitCandidate {
    public Occupant target;
    public int effectId;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public float duration;
    public boolean burstOnce;
}
