/*
 * Process-wide map that allows concurrent access; it is raw-typed, so entries are unchecked.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

public abstract class ProxyRegistry {
  public static final ConcurrentHashMap registry =
      new ConcurrentHashMap<>();
}
