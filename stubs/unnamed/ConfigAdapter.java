package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiTypeHolder; members as their callers use them.
public class ConfigAdapter {
    public ConfigAdapter() {
    }

    public ConfigAdapter(SourceConfig p0) {
    }
}
