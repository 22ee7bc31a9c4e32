/*
 * Sink that writes a byte count from a di, flushes, closes and exposes an ox1; flush and close
 * declare no IOException, so callers need not catch it.
 */
package unnamed;

import java.io.Closeable;
import java.io.Flushable;

public interface ByteSink extends Closeable, Flushable {
   void write(di source, long byteCount);

   @Override
   void flush();

   @Override
   void close();

   ox1 getSink();
}
