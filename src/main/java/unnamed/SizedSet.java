package unnamed;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SizedSet extends AbstractSet implements Set, FixedSetMarker
{
  public SizedSet() {}

  /**
   * Final, so subclasses report their count only through computeSize.
   */
  public final int size()
  {
    return computeSize();
  }

  /**
   * Number of elements reported by {@link #size()}.
   */
  public abstract int computeSize();

  public SizedSet(int i) {}
}
