/*
 * A UiThreadStats that carries no data; each of its four getters hands back null, not an empty
 * list or zero, so callers must check for it.
 */
package unnamed;

import java.util.List;

public final class EmptyUiThreadStats implements UiThreadStats {

    /**
     * Returns null.
     */
    @Override
    public final List getTasks() {
        return null;
    }

    /**
     * Returns null.
     */
    @Override
    public final List getCounters() {
        return null;
    }

    /**
     * Returns null.
     */
    @Override
    public final Long getTotalTimeInUiThreadMillis() {
        return null;
    }

    /**
     * Returns null.
     */
    @Override
    public final Long getMaxTimePerTaskInUiThreadMillis() {
        return null;
    }
}
