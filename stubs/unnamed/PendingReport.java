package unnamed;

// Stand-in for renamed library internals (play-hsdp) used by AtomicHelperBase; members as their callers use them.
public class PendingReport {
    public String prefix;
    public String middle;
    public String suffix;
}
