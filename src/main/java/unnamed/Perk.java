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
    /** The hero's skills dialog (ComponentHolder.bindSkills): the description and its icon, the bonus it adds, whether it
     * makes something available or is passive, and what it needs (another perk at a level, the citadel). */
    public int descRes;
    public int icon;
    public int bonusValue;
    public boolean makesAvailable;
    public boolean passive;
    public int requiredPerkIndex = -1;
    public int requiredLevel;
    public boolean requiresCitadel;

    public Perk(int titleRes, int iconRes) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
