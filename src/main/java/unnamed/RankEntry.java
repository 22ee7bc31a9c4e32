package unnamed;

/**
 * A ranked name: an author scored in MA's best-of lists (author, rating), or a player of the guild hall
 * (name, the avatar shown, score, 1-based place, current: the signed-in player's own entry, and the
 * tournament's trophies and horns).
 */
public final class RankEntry {
    public String author;
    public double rating;
    public String name;
    public int score;
    public int avatarId;
    public int place;
    public boolean current;
    public int gold;
    public int silver;
    public int bronze;
    public int horns;

    public RankEntry() {
    }

    public RankEntry(String name, int avatarId) {
        this.name = name;
        this.avatarId = avatarId;
    }
}
