package unnamed;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

// Stand-in for renamed library internals (unidentified library) used by VersionedBlob and by stand-ins BlobInputStream, BlobMetadata, BlobPayload and by 6 library files that nothing calls; members as their callers use them.
public class CodedInput {
    public int bytesUntilLimit() {
        return 0;
    }

    public static CodedInput newInstance(InputStream p0, int p1) {
        return null;
    }

    public void popLimit(int p0) {
    }

    public int pushLimit(int p0) {
        return 0;
    }

    public byte[] readBytes() {
        return null;
    }

    public int readInt() {
        return 0;
    }

    public int readLength() {
        return 0;
    }
}
