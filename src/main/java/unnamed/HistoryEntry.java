package unnamed;

import com.mimeno.util.Util;

/** A page of the library's back stack: its URL and the list's scroll position. */
public final class HistoryEntry {
    public String url;
    public Util.Point scrollPos;
}
