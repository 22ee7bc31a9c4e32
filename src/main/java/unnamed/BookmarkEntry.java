package unnamed;

/**
 * A bookmarked library location: "location#data", where the location is "sectionKey/sub" and the
 * data holds extra text some sections need. The other fields are derived by MA.parseLocation.
 */
public final class BookmarkEntry {
    /** The location, the part before the first '#'; also the key in PuzzleLibrary.bookmarkMap. */
    public String name;
    /** The part after the first '#', or null. */
    public String data;
    public int sectionIndex;
    public int categoryIndex;
    public FolderItem2 folder;
    public String label;
    public String detail;
    public String sectionKey;
    public boolean enabled;

    public BookmarkEntry(String text) {
        int offs = text.indexOf('#');
        if (offs != -1) {
            name = text.substring(0, offs);
            data = text.substring(offs + 1);
        } else {
            name = text;
        }
    }

    /** The text the entry was made from. */
    public String encodedName() {
        return CommonUtils.isNullOrEmpty(data) ? name : name + "#" + data;
    }

    public String getId() {
        return encodedName();
    }
}
