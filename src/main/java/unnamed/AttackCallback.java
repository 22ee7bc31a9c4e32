package unnamed;

/**
 * The action of an item tip on the dungeon page (DungeonClickListener), by mode. 8: the hero
 * takes the item into the dungeon or leaves it home (toggles it in hero.markedItems).
 */
public class AttackCallback implements Runnable {
    public final DungeonClickListener owner;
    public final FamiliarGroup hero;
    public final Item2 item;
    public final int mode;

    public AttackCallback(DungeonClickListener owner, FamiliarGroup hero, Item2 item, int mode) {
        this.owner = owner;
        this.hero = hero;
        this.item = item;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 8 && hero != null && item != null) {
            Integer id = item.itemId;
            if (hero.markedItems.contains(id)) {
                hero.markedItems.remove(id);
            } else {
                hero.markedItems.add(id);
            }
            BoardState.instance.markChanged(true);
            owner.dungeon.refresh(false);
        }
    }
}
