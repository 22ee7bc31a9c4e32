package unnamed;

/** Put first in MA's download queue, it asks the batch request for the puzzles deleted from the list. */
public final class DeletedMarker {
}
