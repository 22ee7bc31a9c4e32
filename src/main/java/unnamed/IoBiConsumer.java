/*
 * Callback taking two values, whose accept may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface IoBiConsumer {
    void accept(Object value, Object extra)
            throws IOException;
}
