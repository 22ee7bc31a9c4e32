package unnamed;

// Stand-in for renamed library internals (gson) used by SpanTextUtils and by stand-ins JsonObj; members as their callers use them.
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class LinkedEntrySet extends AbstractSet<Map.Entry<String, Object>> {
    public final ArrayList<Map.Entry<String, Object>> entries = new ArrayList<>();

    @Override
    public Iterator<Map.Entry<String, Object>> iterator() {
        return new LinkedEntryIterator(entries.iterator());
    }

    @Override
    public int size() {
        return entries.size();
    }
}
