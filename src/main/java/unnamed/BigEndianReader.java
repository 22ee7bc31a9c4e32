package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

/** Reads big-endian shorts and ints (the sprite grid files). */
public final class BigEndianReader extends DataInputStream {
    public BigEndianReader(InputStream in) {
        super(in);
    }
}
