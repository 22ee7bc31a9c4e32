/*
 * A body source that records the end of the stream. Once the inner read returns -1, it sets eof,
 * calls release and answers -1 from then on without reading. close calls release only when eof is
 * unset, so these two methods run release at most once between them.
 */
package unnamed;

public final class EofTrackingSource extends BodySource {
   public boolean eof;

   public EofTrackingSource(HttpCodec codec) {
      super(codec);
   }

   @Override
   public final long read(DataBuffer sink, long byteCount) {
      if (!this.closed) {
         if (this.eof) {
            return -1L;
         } else {
            byteCount = super.read(sink, 8192L);
            if (byteCount == -1L) {
               this.eof = true;
               this.release();
               return -1L;
            } else {
               return byteCount;
            }
         }
      } else {
         StateChecks.fail("closed");
         return 0L;
      }
   }

   @Override
   public final void close() {
      if (!this.closed) {
         if (!this.eof) {
            this.release();
         }

         this.closed = true;
      }

   }
}
