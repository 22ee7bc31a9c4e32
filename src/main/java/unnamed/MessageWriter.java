/*
 * Callback that writes the item at an index to an output sink.
 */
package unnamed;

import java.io.IOException;

public interface MessageWriter {
   void write(OutputSink output, int index) throws IOException;
}
