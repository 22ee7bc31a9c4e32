package unnamed;

/**
 * A skill or spell the hero (or a creature) can use in the dungeon: what it costs in energy, mana
 * and action points, and whether it can be used in or out of a fight.
 */
public class Ability {
    public final int id;
    public int cost;
    public int energyCost;
    public int manaCost;
    public int nameRes;
    public int iconRes;
    public boolean usableInCombat = true;
    public boolean usableOutsideCombat = true;
    public boolean locked;

    public Ability(int id, int cost, int energyCost, int manaCost) {
        this.id = id;
        this.cost = cost;
        this.energyCost = energyCost;
        this.manaCost = manaCost;
    }
}
