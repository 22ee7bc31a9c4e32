package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by DelegatingHolder; members as their callers use them.
public class InstanceHolder {
    public InstanceHolder() {
    }

    public InstanceHolder(ProvidedInstance p0) {
    }
}
