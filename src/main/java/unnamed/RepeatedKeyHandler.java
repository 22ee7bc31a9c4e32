/*
 * Visits the values of a key, with mode choosing the behaviour. Mode 0 does nothing. Any other
 * mode requires the identifier to be marked required, and otherwise calls Check.fail.
 */
package unnamed;

import java.util.Iterator;

public final class RepeatedKeyHandler {
    public final int mode;

    public RepeatedKeyHandler(int i) {
        this.mode = i;
    }

    public final void handleKeys(Identifier identifier, Iterator iterator, KeyVisitor visitor) {
        switch (this.mode) {
            case 0:
                break;
            default:
                if (identifier.required) {
                    // For a repeated identifier with guard depth above 20, each value is passed
                    // straight to the visitor with the identifier's name instead of going through
                    // visitAll.
                    if (identifier.repeated && ((RecursionDepthGuard) RecursionDepthGuard.depthLimit.get()).depth > 20) {
                        while (iterator.hasNext()) {
                            String name = identifier.name;
                            visitor.visit(iterator.next(), name);
                        }
                    } else {
                        identifier.visitAll(iterator, visitor);
                    }
                } else {
                    Check.fail("non repeating key");
                }
                break;
        }
    }

    private final void handleRepeat(Identifier identifier, Iterator iterator, KeyVisitor visitor) {
    }
}
