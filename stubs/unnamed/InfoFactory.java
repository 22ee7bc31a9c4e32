package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by MultiRoleAdapter and by stand-ins DefaultTagFormatter; members as their callers use them.
public class InfoFactory {
}
