package unnamed;

/**
 * One of the map's three hand slots: a companion (pet) taken into the dungeon. It holds the
 * companion's creature while it is on the map, the charges and uses of its skill, its health
 * between appearances, and which of its one-time skills were used.
 */
public class InventorySlot {
    /** The companion's encoded-state holder (DispatchRunnable2 1). */
    public DelegatingHolder holder;

    public Actor actor;
    /** The companion's skill item and its effect. */
    public int itemId;
    public Item2 item;
    public Item2 effect;
    public Stat charges = new Stat();
    public Stat uses = new Stat();
    public final Stat points = new Stat();
    public final Stat reserve = new Stat();
    public final Stat counter = new Stat();
    public int hp;
    public int count;
    public byte slotIndex;
    public boolean firstSkillUsed;
    public boolean demoralizeUsed;
    public boolean leapUsed;
    public boolean ignoresFlag16;
    public boolean ignoresFlag32;
    public boolean ignoresFlag2048;
}
