/*
 * Iterates a linked chain of map entries from a start node to an end node inclusive, forward
 * through next when direction is 0 and backward through previous otherwise, and keeps its position
 * valid when entries are removed during iteration.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends RemovalSupport implements Iterator {
    public MapEntry cursor;
    public MapEntry end;
    public final int direction;

    public NodeIterator(MapEntry cursor, MapEntry end, int direction) {
        super();
        this.cursor = cursor;
        this.end = end;
        this.direction = direction;
    }

    public final MapEntry step(MapEntry node) {
        switch (this.direction) {
            case 0:
                return node.next;
            default:
                return node.previous;
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.cursor != null;
    }

    @Override // java.util.Iterator
    public final Object next() {
        MapEntry node = this.cursor;
        MapEntry end = this.end;
        // The end node is returned last: after it, or when there is no end, the cursor becomes
        // null and hasNext turns false.
        this.cursor = (node == end || end == null) ? null : step(node);
        return node;
    }

    @Override // unnamed.RemovalSupport
    public final void onNodeRemoved(MapEntry remove) {
        MapEntry end = this.end;
        // Removing the node that is both cursor and end finishes the iteration.
        if (end == remove && remove == this.cursor) {
            this.cursor = null;
            this.end = null;
            end = null;
        }
        // A removed end moves one step back toward the cursor, so the range still ends on a live
        // node.
        if (end == remove) {
            switch (this.direction) {
                case 0:
                    end = end.previous;
                    break;
                default:
                    end = end.next;
                    break;
            }
            this.end = end;
        }
        MapEntry node = this.cursor;
        // A removed cursor is stepped past right away, using the already updated end to decide
        // whether iteration is over.
        if (node == remove) {
            this.cursor = (node == end || end == null) ? null : step(node);
        }
    }
}
