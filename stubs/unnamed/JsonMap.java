package unnamed;

// Stand-in for renamed library internals (gson) that the mixed classes reach; members as their callers use them.
import java.util.LinkedHashMap;

public class JsonMap {
    public final LinkedHashMap<String, Object> members = new LinkedHashMap<>();
}
