/*
 * Holder with one public HashMap field, which stays null until something assigns it.
 */
package unnamed;

import java.util.HashMap;

public final class MapHolder {
    public HashMap map;
}
