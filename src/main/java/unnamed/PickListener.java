package unnamed;

/**
 * What a building dialog is told to call back into: its own dialog (kind 1) or the guild map
 * (kind 2). The dialog keeps it with the building it shows.
 */
public final class PickListener {
    public final int kind;
    public final Object owner;

    public PickListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }
}
