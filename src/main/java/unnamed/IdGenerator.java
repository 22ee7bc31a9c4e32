/*
 * Builds a random 22-character URL-safe Base64 id from a random UUID's 128 bits plus one extra
 * byte.
 */
package unnamed;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public final class IdGenerator {
    public static final byte HIGH_BITS_MASK = Byte.parseByte("", 2);
    public static final byte LOW_BITS_MASK = Byte.parseByte("", 2);

    public static String randomId() {
        UUID uuid = UUID.randomUUID();
        ByteBuffer wrapped = ByteBuffer.wrap(new byte[17]);
        wrapped.putLong(uuid.getMostSignificantBits());
        wrapped.putLong(uuid.getLeastSignificantBits());
        byte[] encodedBytes = wrapped.array();
        // Byte 0 is copied to index 16 before the two masks rewrite it, so its original bits still
        // reach the encoding; the 17 bytes encode to 23 characters, which are cut to 22.
        encodedBytes[16] = encodedBytes[0];
        encodedBytes[0] &= LOW_BITS_MASK;
        encodedBytes[0] |= HIGH_BITS_MASK;
        String base64Guid = new String(Base64.encode(encodedBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charset.defaultCharset())
                .substring(0, 22); // Generates a 22 character string
        return base64Guid;
    }
}
