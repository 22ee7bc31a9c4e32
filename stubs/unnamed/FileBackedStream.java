package unnamed;

import java.io.File;
import java.io.InputStream;

// Stand-in for renamed library internals (play-games) used by PlayGamesHelper; members as their callers use them.
public class FileBackedStream extends InputStream {
    public File getFile() {
        return null;
    }

    public int read() {
        return -1;
    }
}
