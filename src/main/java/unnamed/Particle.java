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
    /** Board particles (GA.addParticles): direction in degrees, speed, and the life at which it ends. */
    public float angle, speed, endLife;
}
