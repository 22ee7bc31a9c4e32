package unnamed;

// Stand-in for renamed library internals (unidentified library) used by AtomicHelperBase; members as their callers use them.
public class CachingSource extends ValueSource implements java.io.Serializable {
    public final ValueSource source;

    public CachingSource(ValueSource source) {
        this.source = source;
    }
}
