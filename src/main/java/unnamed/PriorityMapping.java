/*
 * Two-way lookup between Priority constants and the ints they are stored as, built once when the
 * class loads. The HashMap is filled first and the SparseArray is derived from it, so both
 * directions always agree.
 */
package unnamed;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Set;

/**
 * Maps priorities to their integer values and back.
 */
public abstract class PriorityMapping {
  public static final SparseArray valueToPriority = new SparseArray<>();
  public static final HashMap priorityToValue = new HashMap<>();

  static {
    priorityToValue.put(Priority.DEFAULT, 0);
    priorityToValue.put(Priority.VERY_LOW, 1);
    priorityToValue.put(Priority.HIGHEST, 2);

    // Adding a new priority needs only a put above; this loop builds the reverse entry.
    for (Priority priority : (Set<Priority>) priorityToValue.keySet()) {
      int value = (int) priorityToValue.get(priority);
      valueToPriority.append(value, priority);
    }
  }

  public static int toValue(Priority priority) {
    Integer value = (Integer) priorityToValue.get(priority);
    if (value != null) {
      return value.intValue();
    }
    // A missing priority is reported, not thrown, and falls back to 0, the DEFAULT value.
    ErrorReport.report(priority, "PriorityMapping is missing known Priority value ");
    return 0;
  }

  public static Priority fromValue(int value) {
    Priority priority = (Priority) valueToPriority.get(value);
    if (priority != null) {
      return priority;
    }
    // An unknown int goes to Check.fail; if that returns, the caller gets null.
    Check.fail(StringUtil.concatNumber(value, "Unknown Priority for value "));
    return null;
  }
}
