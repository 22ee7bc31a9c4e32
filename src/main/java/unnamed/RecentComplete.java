package unnamed;

/** A recently completed puzzle, by owner name, with the time in seconds (0 when unknown). */
public final class RecentComplete {
    public final String name;
    public final int timestamp;

    public RecentComplete(String name, int timestamp) {
        this.name = name;
        this.timestamp = timestamp;
    }
}
