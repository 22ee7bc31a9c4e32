/*
 * Reads a versioned container in this order: a version, an ignored int, a length-delimited
 * BlobPayload, then BlobMetadata. The metadata is either a length-delimited region streamed
 * through an InflaterInputStream or a bytes field handed to the inflater. A SqliteStatementWrapper
 * supplies the inflater and is closed on every path.
 */
package unnamed;

import com.google.android.gms.internal.measurement.zzaeh;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public final class VersionedBlob {
  public static final VersionedBlob EMPTY =
      new VersionedBlob(BlobMetadata.EMPTY, BlobPayload.empty());

  public final BlobMetadata metadata;
  public final BlobPayload payload;

  public VersionedBlob(final BlobMetadata metadata, final BlobPayload payload) {
    // Rejects null metadata with NullPointerException; payload is not checked.
    metadata.getClass();
    this.metadata = metadata;
    this.payload = payload;
  }

  public static VersionedBlob parseFrom(final byte[] data, final boolean compressed)
      throws IOException {
    return parseFrom(CodedInput.newInstance(new ByteArrayInputStream(data), 4096), compressed);
  }

  public static VersionedBlob parseFrom(final CodedInput input, final boolean compressed)
      throws IOException {
    final int version = input.readInt();
    // Versions up to 1 are accepted; version 2 fails with "Unsupported version: 2. Current version
    // is: 1".
    if (version > 1)
      throw new zzaeh(new StringBuilder(44 + String.valueOf(version).length()).append("Unsupported version: ").append(version).append(". Current version is: 1").toString());
    input.readInt();
    int limit = input.readLength();
    // The limit keeps the payload parser inside its declared length; popping it lets reading
    // continue after the payload.
    int oldLimit = input.pushLimit(limit);
    final Extensions registry = Extensions.DEFAULT;
    BlobPayload payload = BlobPayload.parseFrom(
        input, Extensions.EMPTY);
    input.popLimit(oldLimit);
    final SqliteStatementWrapper context =
        new SqliteStatementWrapper();
    final Inflater inflater = (Inflater) context.inflater;

    BlobMetadata metadata;
    try {
      metadata = parsePayload(compressed, context, input, inflater);
    } catch (Throwable error) {
      try {
        // A failure while closing is attached as suppressed, so the original parse error is the
        // one that propagates.
        context.close();
      } catch (Throwable closeError) {
        error.addSuppressed(closeError);
      }
      throw error;
    }

    context.close();
    return new VersionedBlob(metadata, payload);
  }

  private static BlobMetadata parsePayload(boolean compress, SqliteStatementWrapper context,
      CodedInput input, Inflater inflater)
      throws IOException {
    if (compress) {
      int originalOldLimit = input.pushLimit(input.readLength());
      int remaining = input.bytesUntilLimit();
      // The buffer is at most 4096 bytes and no larger than the region: 1000 remaining gives 1000,
      // 10000 gives 4096, and a negative value gives 4096.
      int bufferSize = remaining < 0 ? 4096 : Math.min(remaining, 4096);
      BlobMetadata flags;
      try {
        flags = parseCompressedPayload(context, input, inflater, bufferSize);
      } finally {
        // Resetting in finally leaves the inflater with no state from this stream, even after an
        // error.
        inflater.reset();
      }

      // The metadata must use up the region exactly; leftover bytes are an error, and only a clean
      // end restores the outer limit.
      if (input.bytesUntilLimit() != 0) {
        throw new zzaeh("Unexpected bytes remaining after FlagsBlob parsing.");
      } else {
        input.popLimit(originalOldLimit);
        return flags;
      }
    } else {
      // The bytes field becomes the inflater's input, and the metadata is read through a stream
      // built on the context.
      inflater.setInput(input.readBytes());

      BlobMetadata flags;
      try {
        flags = BlobMetadata.parseFrom(CodedInput.newInstance(new BlobInputStream(context), 4096));
      } finally {
        inflater.reset();
      }

      return flags;
    }
  }

  private static BlobMetadata parseCompressedPayload(SqliteStatementWrapper context, CodedInput input,
      Inflater inflater, int bufferSize)
      throws IOException {
    BlobInputStream zipInputStream = new BlobInputStream(context, input);
    InflaterInputStream cis = new InflaterInputStream(zipInputStream, inflater, bufferSize);
    CodedInput cis2 = CodedInput.newInstance(cis, 4096);
    return BlobMetadata.parseFrom(cis2);
  }
}
