/*
 * Declares a single accessor for a set of entries whose element type is left open.
 */
package unnamed;

import java.util.Set;

public interface EntryProvider {

   Set getEntries();
}
