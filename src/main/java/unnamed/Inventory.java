package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Items and counts: the guild's warehouse, the depository, a loot or a party's bag. Entries keep
 * the order in which the items came in.
 */
public class Inventory {
    public final ArrayList<ItemEntry> entries = new ArrayList<>();
    /** The item ids a recipe book holds (the cauldron's known recipes). */
    public final ArrayList<Integer> recipes = new ArrayList<>();
    public final int flags;

    public Inventory() {
        this(0, (byte) 0);
    }

    public Inventory(int flags, byte marker) {
        this.flags = flags;
    }

    public final ItemEntry find(int itemId) {
        for (ItemEntry entry : entries) {
            if (entry.id == itemId) {
                return entry;
            }
        }
        return null;
    }

    public final int count(int itemId) {
        ItemEntry entry = find(itemId);
        return entry == null ? 0 : entry.getCount();
    }

    /** How many items of a category the inventory holds (the loot dialog counts mosaic pieces, category 3). */
    public final int countOfCategory(int category) {
        int n = 0;
        for (ItemEntry entry : entries) {
            if (entry.item != null && entry.item.category == category) {
                n += entry.getCount();
            }
        }
        return n;
    }

    public final int getCount(int itemId) {
        return count(itemId);
    }

    public final int get(int itemId) {
        return count(itemId);
    }

    /** The number of items of all kinds. */
    public final int total() {
        int total = 0;
        for (ItemEntry entry : entries) {
            total += entry.getCount();
        }
        return total;
    }

    public final boolean has(int itemId) {
        return count(itemId) > 0;
    }

    public final boolean hasItem(int itemId) {
        return has(itemId);
    }

    public final boolean contains(int itemId) {
        return has(itemId);
    }

    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Adds amount of the item and returns its entry; a count that falls to 0 removes the entry. */
    public final ItemEntry add(int itemId, int amount) {
        ItemEntry entry = find(itemId);
        if (amount == 0) {
            return entry;
        }
        if (entry == null) {
            if (amount < 0) {
                return null;
            }
            entry = new ItemEntry(itemId, amount);
            entries.add(entry);
            return entry;
        }
        entry.setCount(entry.getCount() + amount);
        if (entry.getCount() <= 0) {
            entries.remove(entry);
        }
        return entry;
    }

    /** Takes amount when that many are there (the cauldron's and the donation's payment); says whether it did. */
    public final boolean set(int itemId, int amount) {
        return tryConsume(itemId, amount);
    }

    /** Removes up to amount; returns how many were removed. */
    public final int remove(int itemId, int amount) {
        int have = count(itemId);
        int taken = Math.min(have, amount);
        add(itemId, -taken);
        return taken;
    }

    public final int removeItem(int itemId, int amount) {
        return remove(itemId, amount);
    }

    public final int take(int itemId, int amount) {
        return remove(itemId, amount);
    }

    /** Removes amount only when the inventory holds that many. */
    public final boolean tryConsume(int itemId, int amount) {
        if (count(itemId) < amount) {
            return false;
        }
        add(itemId, -amount);
        return true;
    }

    public final boolean consume(int itemId, int amount) {
        return tryConsume(itemId, amount);
    }

    public final void addAll(Inventory other) {
        for (ItemEntry entry : other.entries) {
            add(entry.id, entry.getCount());
        }
    }

    public final void clear() {
        entries.clear();
        recipes.clear();
    }

    public final void write(DataOutputStream out) throws IOException {
        out.writeShort(entries.size());
        for (ItemEntry entry : entries) {
            out.writeShort(entry.id);
            out.writeInt(entry.getCount());
        }
        out.writeShort(recipes.size());
        for (Integer id : recipes) {
            out.writeShort(id);
        }
    }

    public final void read(DataInputStream in) throws IOException {
        clear();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            int id = in.readShort();
            int count = in.readInt();
            if (BoardState.itemsById.containsKey(id)) {
                add(id, count);
            }
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            recipes.add((int) in.readShort());
        }
    }
}
