/*
 * List that also exposes one value through getValue.
 */
package unnamed;

import java.util.List;

public interface ObjectList extends List
{
    Object getValue();
}
