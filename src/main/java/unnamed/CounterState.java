/*
 * Keeps a flat set of game counters in public fields and arrays, with five window inventories plus
 * an item-use inventory and sums and checks over the arrays. The state value and the 27 page
 * entries are written and read through setState, decodeState, setEntry and decodeEntry, which
 * apply and undo the masking. reset returns most of this to zero.
 */
package unnamed;

import java.util.Arrays;

// Counters are kept in public fields; the page entries and the state word are stored
// masked (XOR with a fixed key, then nibbles swapped) and read back through the decode methods.
public final class CounterState {
    public final Inventory primaryWindow = new Inventory(1, (byte) 0);
    public final Inventory secondaryWindow = new Inventory(1, (byte) 0);
    public final Inventory tertiaryWindow = new Inventory(1, (byte) 0);
    public final Inventory quaternaryWindow = new Inventory(1, (byte) 0);
    public final Inventory quinaryWindow = new Inventory(1, (byte) 0);
    /** Uses of the free and perk items on puzzles (GA.consumeItem), by item id. */
    public final Inventory counters = new Inventory(1, (byte) 0);
    public int hitCount;
    public int missCount;
    public int evictCount;
    public int loadCount;
    public int pageTotal;
    public int pageCursor;
    public int pageIndex;
    public int stateWord;
    public int queueHead;
    public int queueTail;
    public int pendingCount;
    public int windowStart;
    public int windowEnd;
    public int flushCount;
    public int flushLimit;
    public int lastFlush;
    public int sweepCount;
    public final int[] slotCounts = new int[5];
    public final int[] bucketCounts = new int[8];
    public final int[] nodeCounts = new int[8];
    public final int[] outputCounts = new int[6];
    public final int[] lanePending = new int[16];
    public final int[] queuedCounts = new int[4];
    public final Integer[] pageEntries = new Integer[27];
    public Integer stateValue;

    /**
     * Entries start as null Integers, so stateValue and every slot must be filled here before any
     * decode, which unboxes and would fail on null.
     */
    public CounterState() {
        setState(0);
        for (int page = 0; page < 27; page++) {
            setEntry(page, 0);
        }
    }

    public final int decodeState() {
        int value = stateValue;
        // The two masks pick the high and low nibble of each byte, and shifting them opposite ways
        // swaps nibbles within each byte, so byte 0x12 becomes 0x21. The swap is its own inverse,
        // so undoing the store is a swap followed by the XOR.
        int swapped = (value & -252645136) >>> 4 | (value & 252645135) << 4;
        return swapped ^ 23673997;
    }

    public final void setState(int value) {
        // Encoding runs the same steps in reverse order, XOR first and then the swap, so
        // decodeState after setState(v) gives back v for any int.
        int obfuscated = value ^ 23673997;
        stateValue = (obfuscated & 252645135) << 4 | (obfuscated & -252645136) >>> 4;
    }

    public final int decodeEntry(int index) {
        // Indexes of 27 or more read as 0 rather than throwing; a negative index still fails on
        // the array access.
        if (index >= 27) {
            return 0;
        }
        int stored = pageEntries[index];
        int swapped = (stored & -252645136) >>> 4 | (stored & 252645135) << 4;
        return swapped ^ 23673997;
    }

    public final void setEntry(int index, int value) {
        // Indexes of 27 or more are ignored, which matches decodeEntry returning 0 for them.
        if (index >= 27) {
            return;
        }
        int obfuscated = value ^ 23673997;
        pageEntries[index] = (obfuscated & 252645135) << 4 | (obfuscated & -252645136) >>> 4;
    }

    public final void reset() {
        // counters, rankCounts, mentalPowerSpent, rescuedCount, goldGained and dungeonRuns are not
        // cleared here and keep their values across reset.
        primaryWindow.clear();
        secondaryWindow.clear();
        tertiaryWindow.clear();
        quaternaryWindow.clear();
        quinaryWindow.clear();
        pageTotal = 0;
        pageCursor = 0;
        pageIndex = 0;
        stateWord = 0;
        Arrays.fill(slotCounts, 0);
        queueHead = 0;
        Arrays.fill(bucketCounts, 0);
        queueTail = 0;
        Arrays.fill(nodeCounts, 0);
        Arrays.fill(outputCounts, 0);
        Arrays.fill(lanePending, 0);
        Arrays.fill(queuedCounts, 0);
        pendingCount = 0;
        // Entries are rewritten through setEntry, so zero is stored in its masked form and not as
        // a plain 0.
        for (int page = 0; page < 27; page++) {
            setEntry(page, 0);
        }
        lastFlush = 0;
        flushLimit = 0;
        flushCount = 0;
        windowEnd = 0;
        windowStart = 0;
        setState(0);
        sweepCount = 0;
        evictCount = 0;
        missCount = 0;
        hitCount = 0;
        loadCount = 0;
    }

    /**
     * Adds the decoded page entries, so entries of 2 and 5 with the rest 0 give 7, plus
     * windowStart and windowEnd when includeWindow is set.
     */
    public final int sumTotals(boolean includeWindow) {
        int total = 0;
        for (int page = 0; page < 27; page++) {
            total += decodeEntry(page);
        }
        if (includeWindow) {
            total += windowStart + windowEnd;
        }
        return total;
    }

    public final int sumOutputs() {
        int total = 0;
        for (int count : outputCounts) {
            total += count;
        }
        return total;
    }

    public final int sumQueued() {
        int total = 0;
        for (int count : queuedCounts) {
            total += count;
        }
        return total;
    }

    /**
     * queueTail joins the node sum only when includeTail is true.
     */
    public final int sumNodes(boolean includeTail) {
        int total = 0;
        for (int count : nodeCounts) {
            total += count;
        }
        if (includeTail) {
            total += queueTail;
        }
        return total;
    }

    /**
     * Stops at the first positive queued count; zero and negative counts do not count as queued.
     */
    public final boolean hasQueued() {
        for (int count : queuedCounts) {
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    // Dungeon counters: creatures met per rank, mental power spent, creatures
    // rescued, gold gained in levels.
    public final int[] rankCounts = new int[8];
    public int mentalPowerSpent;
    public int rescuedCount;
    public int goldGained;

    /** A counter of counters (GA.getStatusText). */
    public final int getCount(int itemId) {
        return counters.getCount(itemId);
    }

    /** Dungeon levels finished (BoardState.resolveTurn); PageDungeon shows its first-run hint below 3. */
    public int dungeonRuns;

    public final int countEntries(boolean any) {
        return dungeonRuns;
    }
}
