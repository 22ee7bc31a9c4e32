/*
 * Holds a ListNode and prints it wrapped as Removed[...].
 */
package unnamed;

public final class RemovedMarker {
    public final ListNode item;

    public RemovedMarker(ListNode item) {
        this.item = item;
    }

    @Override
    public final String toString() {
        return "Removed[" + item + "]";
    }
}
