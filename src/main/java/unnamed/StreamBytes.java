/*
 * Static helpers that read a stream fully into one byte array. readAllBytes fills chunks of
 * growing size, and joinChunks stitches them into a single array of exactly the length read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

public abstract class StreamBytes {

    static {
        new NullOutputStream();
    }

    public static final int ZERO = 0;

    public static byte[] joinChunks(ArrayDeque<byte[]> chunks, int totalLength) {
        if (chunks.isEmpty()) {
            return new byte[0];
        }
        byte[] first = chunks.remove();
        // When the first chunk already holds the whole total, it is returned without copying.
        if (first.length == totalLength) {
            return first;
        }
        int remaining = totalLength - first.length;
        // copyOf keeps the first chunk's bytes and pads the array to totalLength; remaining counts
        // the bytes later chunks must still supply.
        byte[] result = Arrays.copyOf(first, totalLength);
        while (remaining > 0) {
            byte[] chunk = chunks.remove();
            // The last chunk is usually only partly filled, so at most remaining bytes are taken
            // from it.
            int copyLength = Math.min(remaining, chunk.length);
            System.arraycopy(chunk, ZERO, result, totalLength - remaining, copyLength);
            remaining -= copyLength;
        }
        return result;
    }

    /** Reads the stream to its end, in chunks of the expected size. */
    public static byte[] readAll(InputStream input, int expectedSize) throws IOException {
        // The minimums of 16 and 4096 keep the buffers usable when expectedSize is zero or
        // negative.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(expectedSize, 16));
        byte[] buffer = new byte[Math.max(expectedSize, 4096)];
        int n;
        while ((n = input.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static byte[] readAllBytes(FileInputStream input) throws IOException {
        var chunks = new ArrayDeque<byte[]>(20);
        int rotation = 8192;
        int totalLength = 0;
        // highestOneBit(0) is 0, so the first chunk is 128 bytes.
        int bufferSize = Math.min(rotation, Math.max(128, Integer.highestOneBit(ZERO) * 2));
        while (true) {
            if (totalLength < Integer.MAX_VALUE - 8) {
                // Chunks are capped so the total never passes Integer.MAX_VALUE - 8.
                byte[] itemArray = new byte[Math.min(bufferSize, Integer.MAX_VALUE - 8 - totalLength)];
                chunks.add(itemArray);
                int bytesCopied = 0;
                while (bytesCopied < itemArray.length) {
                    int read = input.read(itemArray, bytesCopied, itemArray.length - bytesCopied);
                    if (read == -1) {
                        return joinChunks(chunks, totalLength);
                    }
                    bytesCopied += read;
                    totalLength += read;
                }
                long multiplied;
                // Chunks quadruple below 4096 bytes and double after that: 128, 512, 2048, 8192,
                // 16384 and so on.
                if (bufferSize < 4096) {
                    multiplied = (bufferSize * 1L) * 4;
                } else {
                    multiplied = (bufferSize * 1L) * 2;
                }
                if (Integer.MAX_VALUE < multiplied) {
                    bufferSize = Integer.MAX_VALUE;
                    continue;
                }
                if (multiplied < Integer.MIN_VALUE) {
                    bufferSize = Integer.MIN_VALUE;
                    continue;
                }
                bufferSize = (int) multiplied;
            } else {
                // At the size limit, one more byte is probed: end of stream returns the full
                // array, and any further byte means the input cannot fit.
                int b = input.read();
                if (b == -1) {
                    return joinChunks(chunks, Integer.MAX_VALUE - 8);
                }
                throw new OutOfMemoryError("input is too large to fit in a byte array");
            }
        }
    }
}
