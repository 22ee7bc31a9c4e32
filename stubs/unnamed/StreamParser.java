package unnamed;

import java.io.IOException;

// Stand-in for renamed library internals (play-games) used by PlayGamesHelper; members as their callers use them.
public interface StreamParser {
    Object parse(ReadableSource p0) throws IOException;
}
