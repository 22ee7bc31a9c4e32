/*
 * Wraps a list of rollout assignments as a value. It equals another instance whose list is equal,
 * and its hash is the list hash XOR 1000003.
 */
package unnamed;

import java.util.List;

public final class RolloutsStateValue extends BaseRolloutsState {
    public final List rolloutAssignments;

    public RolloutsStateValue(List rolloutAssignments) {
        this.rolloutAssignments = rolloutAssignments;
    }

    @Override
    public final boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof BaseRolloutsState) {
            List other = ((RolloutsStateValue) (BaseRolloutsState) o).rolloutAssignments;
            return this.rolloutAssignments.equals(other);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return rolloutAssignments.hashCode() ^ 1000003;
    }

    @Override
    public final String toString() {
        return "RolloutsState{rolloutAssignments=" + rolloutAssignments + "}";
    }
}
