package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CallbackConsumer, ColorPreset and by stand-ins ValueConsumer; members as their callers use them.
public class StatusResult {
    public StatusResult() {
    }

    public StatusResult(int p0) {
    }
}
