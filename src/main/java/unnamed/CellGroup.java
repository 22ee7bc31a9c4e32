package unnamed;

import java.util.ArrayList;

/** The particles of one PARTICLE_TYPES entry in a board snapshot; only the first count sparks are current. */
public final class CellGroup {
    public ArrayList sparks;
    public int count;
}
