package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemMessage, ItemsMessage, ProtoMessage2 and by stand-ins DefaultParser, LazyParser and by 20 library files that nothing calls; members as their callers use them.
public interface MessageParser {
}
