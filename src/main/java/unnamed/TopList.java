package unnamed;

import java.util.ArrayList;

/**
 * One list of the guild hall (PageHall.tabLists): the ranked players (RankEntry), the signed-in player's own
 * entry (self, also when it is not among them) and how many places the list may hold.
 */
public final class TopList {
    public ArrayList entries;
    public RankEntry self;
    public int maxSize = 100;

    /** The entry of the named player: in the list, or the own entry; null when neither is. */
    public RankEntry findEntry(String name) {
        for (Object o : entries) {
            RankEntry e = (RankEntry) o;
            if (CommonUtils.equalsOrBothEmpty(name, e.name)) {
                return e;
            }
        }
        return self != null && CommonUtils.equalsOrBothEmpty(name, self.name) ? self : null;
    }
}
