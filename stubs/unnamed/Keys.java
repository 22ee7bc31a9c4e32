package unnamed;

// Stand-in for renamed library internals (firebase) used by RequestHolder and by stand-ins Encryptor; members as their callers use them.
public class Keys {
}
