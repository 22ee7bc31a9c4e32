package unnamed;

/** The tag of a start-screen row: what the row opens, its position, and the bookmark it shows. */
public final class FolderTag {
    public final int position;
    public final Object value;
    public BookmarkEntry bookmark;

    public FolderTag(int position, Object value) {
        this.position = position;
        this.value = value;
    }
}
