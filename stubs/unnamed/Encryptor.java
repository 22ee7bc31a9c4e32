package unnamed;

// Stand-in for renamed library internals (unidentified library) used by RequestHolder; members as their callers use them.
public class Encryptor {
    public Encryptor() {
    }

    public Encryptor(Keys p0, byte[] p1) {
    }
}
