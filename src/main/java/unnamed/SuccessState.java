/*
 * GamesLog subtype that renders as the text SUCCESS.
 */
package unnamed;

public final class SuccessState extends GamesLog {
    @Override
    public final String toString() {
        return "SUCCESS";
    }
}
