package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CallbackConsumer, ColorPreset and by stand-ins ValueConsumer; members as their callers use them.
public class StatusResult {
    public StatusResult() {
    }

    public StatusResult(int p0) {
    }
}
