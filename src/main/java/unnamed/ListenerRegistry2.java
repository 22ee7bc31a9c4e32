/*
 * Holds a copy-on-write listener set that can be iterated while others add or remove, and a vp
 * value in a volatile field so other threads see the latest write.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerRegistry2 {
  public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();
  public volatile vp latestValue;
}
