package unnamed;

/** A ranked name: an author scored in MA's best-of lists, or a player in the guild hall. */
public final class RankEntry {
    public String author;
    public String name;
    public double score;
    public int avatarId;
    public int place;
    public int current;
    public int gold;
    public int silver;
    public int bronze;
    public int horns;

    public RankEntry() {
    }

    public RankEntry(String name, int score) {
        this.name = name;
        this.score = score;
    }
}
