package unnamed;

// Stand-in for renamed library internals (gson) used by stand-ins JsonElem; members as their callers use them.
import java.util.ArrayList;

public class JsonElems {
    public final ArrayList<Object> elements = new ArrayList<>();
}
