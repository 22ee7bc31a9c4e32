package unnamed;

/**
 * A skill of the hero's class that a quest makes available (Quest.appendUnlocks lists the perks whose trigger is the
 * quest; the class page lists GameTables.perks in perkOrder). No table of perks survives: GameTables.perks is empty.
 */
public final class Perk {
    public final int titleRes;
    public final int iconRes;
    /** The quest whose completion makes the perk available; 0: none. */
    public int trigger;
    /** The unit (quest) that must be available for the perk to show; 0: none. */
    public int unitId;
    public int kind;
    /** The item whose icon stands for the perk when it has none of its own. */
    public Item2 ability;
    public LevelSet[] levels = new LevelSet[0];

    public Perk(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
