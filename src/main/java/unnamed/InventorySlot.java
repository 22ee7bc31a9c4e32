package unnamed;

public class InventorySlot {
}
