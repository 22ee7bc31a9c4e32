package unnamed;

/**
 * A production to place (PaletteClickListener 1, the confirm of a production): amount of the product in the
 * building, or with experiment the experiment under way (BoardState.board) on a ship focused on the product.
 */
public final class ProduceAction {
    public boolean experiment;
    public Building building;
    public BuildingProduct recipe;
    public BuildingProduct product;
    public int amount;
    public GuildScreen screen;
    public Runnable onDone;
}
