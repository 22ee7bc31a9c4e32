package unnamed;

/**
 * The sprite refs of one tile kind: the plain tile (baseId), its alternate (altId), the main and
 * second layer, the group tile and the state tiles. -1 means none.
 */
public class Frame {
    public int baseId;
    public int altId = -1;
    public int mainId = -1;
    public int secondId = -1;
    public int groupId = -1;
    public int stateA = -1;
    public int stateB = -1;
    public int stateD = -1;
    public boolean flip;

    public Frame(int baseId, int altId) {
        setIds(baseId, altId);
    }

    public final void setIds(int baseId, int altId) {
        this.baseId = baseId;
        this.altId = altId;
        this.stateA = baseId;
        this.stateB = altId;
        this.stateD = baseId;
        this.groupId = baseId;
    }
}
