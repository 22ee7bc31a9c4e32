/*
 * Upload sink tied to one HttpURLConnection and the UrlRequestState that owns it; the executor,
 * provider and callback go to BaseUploadSink.
 */
package unnamed;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.net.impl.zzx;

public final class CronetUploadSink extends BaseUploadSink implements CallbackTarget {
   public final HttpURLConnection connection;
   public final UrlRequestState owner;
   public final AtomicBoolean finished = new AtomicBoolean(false);
   public OutputStream outputStream;
   public WritableByteChannel channel;

   public CronetUploadSink(UrlRequestState owner, Executor executor, UploadProvider provider, HttpURLConnection connection, RequestCallback callback) {
      super(executor, provider, callback);
      this.owner = owner;
      this.connection = connection;
   }

   @Override
   public final void handleError(Exception error) {
      // A provider exception is wrapped with a fixed message and reported to the owner through
      // fail, so the error surfaces on the request instead of being thrown from here.
      error = new zzx("Exception received from UploadDataProvider", error);
      this.owner.fail(error);
   }
}
