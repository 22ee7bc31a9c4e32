package unnamed;

/** What a list update changed: set by PuzzleLibrary.parseDwlStream. */
public final class SyncFlags {
    public boolean fullReload;
    public boolean updated;
}
