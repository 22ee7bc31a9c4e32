package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder and by stand-ins BodyBuilder; members as their callers use them.
public class HeaderSet extends HeaderList {
}
