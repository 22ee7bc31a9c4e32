package unnamed;

import java.io.InputStream;

// Stand-in for renamed library internals (unidentified library) used by VersionedBlob; members as their callers use them.
public class BlobInputStream extends InputStream {
    public BlobInputStream() {
    }

    public BlobInputStream(SqliteStatementWrapper p0) {
    }

    public BlobInputStream(SqliteStatementWrapper p0, CodedInput p1) {
    }

    public int read() {
        return -1;
    }
}
