package unnamed;

import java.io.InputStream;

// Stand-in for renamed library internals (play-games) used by PlayGamesHelper; members as their callers use them.
public class Sources {
    public static InputStream openStream(ReadableSource p0) {
        return null;
    }
}
