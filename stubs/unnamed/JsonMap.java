package unnamed;

// Stand-in for renamed library internals (gson) used by AtomicHelperBase and by stand-ins su1; members as their callers use them.
import java.util.LinkedHashMap;

public class JsonMap {
    public final LinkedHashMap<String, Object> members = new LinkedHashMap<>();
}
