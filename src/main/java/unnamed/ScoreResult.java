/*
 * Holds one fixed score outcome: the raw number, its formatted text, a tag and whether it is a new
 * best. toString lists all four fields by name through an ItemSheet.
 */
package unnamed;

public final class ScoreResult {
    public final long rawScore;
    public final String formattedScore;
    public final String scoreTag;
    public final boolean newBest;

    public ScoreResult(long rawScore, String formattedScore, String scoreTag, boolean newBest) {
        this.rawScore = rawScore;
        this.formattedScore = formattedScore;
        this.scoreTag = scoreTag;
        this.newBest = newBest;
    }

    @Override
    public final String toString() {
        ItemSheet sheet = new ItemSheet(this);
        sheet.add(rawScore, "RawScore");
        sheet.add(formattedScore, "FormattedScore");
        sheet.add(scoreTag, "ScoreTag");
        sheet.add(newBest, "NewBest");
        return sheet.toString();
    }

}
