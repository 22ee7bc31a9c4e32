package unnamed;

/**
 * What an autonomous run of a level asks and lasts: the monster met, the duration in ms, the
 * hero's level and attribute minimums and the abilities needed.
 */
public class BattleSetup {
    public final int monster;
    public final int duration;
    public int level;
    public int skillId;
    public String text;
    public Modifier2[] costs;
    public TextSpan[] attrRequirements;
    public int[] abilityRequirements;
    /** The door whose shard the run brings (0: its own), and the items it equips the hero with. */
    public int shardDoor;
    public int[] equipIds;

    public BattleSetup(int monster, int duration) {
        this.monster = monster;
        this.duration = duration;
    }
}
