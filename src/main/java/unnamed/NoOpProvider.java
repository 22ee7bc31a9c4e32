/*
 * Single shared provider whose only behaviour here is a fixed description from toString.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class NoOpProvider extends BaseProvider {

  public static final NoOpProvider NO_OP;

  static {
    NoOpProvider provider = new NoOpProvider();
    new AtomicBoolean();
    NO_OP = provider;
  }

  @Override
  public final String toString() {
    return "No-op Provider";
  }

}
