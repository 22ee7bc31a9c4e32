package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CryptoResult and by stand-ins RsaSsaPkcs1Parameters; members as their callers use them.
public class gl1 extends Curve {
}
