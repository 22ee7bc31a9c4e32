/*
 * A GamesLog whose string form is the constant IN_PROGRESS.
 */
package unnamed;

public final class InProgressState extends GamesLog {
    @Override
    public final String toString() {
        return "IN_PROGRESS";
    }
}
