package unnamed;

// Stand-in for renamed library internals (play-games) used by PlayGamesHelper and by stand-ins Sources, StreamParser; members as their callers use them.
public class ReadableSource {
}
