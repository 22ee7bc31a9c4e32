/*
 * Singleton matcher whose acceptsChar rejects every char; toString reports the CharMatcher.none()
 * form.
 */
package unnamed;

/**
 * Matches no characters.
 */
public final class NoneMatcher extends SharedUtils {
  public static final NoneMatcher INSTANCE = new NoneMatcher();

  @Override
  public final boolean acceptsChar(char c) {
    return false;
  }

  @Override
  public final String toString() {
    return "CharMatcher.none()";
  }
}
