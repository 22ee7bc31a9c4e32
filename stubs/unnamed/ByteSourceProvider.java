package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by ComponentHolder; members as their callers use them.
public class ByteSourceProvider {
    public ByteSource createComponent() {
        return null;
    }
}
