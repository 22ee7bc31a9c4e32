package unnamed;

/**
 * A field-of-view query (TileMap.updateFieldOfView): kind is the team looked for, found is set
 * when a newly revealed tile holds an actor hostile to it.
 */
public class MoveContext {
    public int kind;
    public boolean found;
}
