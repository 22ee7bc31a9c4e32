package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ConfigMessage, ConfigMessage4, DataFormatRecord, ItemMessage, ItemsMessage, ProtoConfigMessage and 17 more and by stand-ins DefaultParser, LazyParser; members as their callers use them.
public interface MessageParser {
}
