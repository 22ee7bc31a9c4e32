package unnamed;

/**
 * A companion taken into the dungeon: its creature while it is on the map, and the health and
 * ability charges it keeps while it is not.
 */
public class CompanionSlot {
    public Actor creature;
    public int health;
    public int charges;
}
