package unnamed;

/**
 * One petal of the intro's particle burst.
 */
public final class Particle {
    public float x, y;
    public float velocityX, velocityY;
    public float speedY;
    public float rotation, spin;
    public float size, aspect;
    public float life, invLife;
}
