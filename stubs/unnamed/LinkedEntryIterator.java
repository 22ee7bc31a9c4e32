package unnamed;

// Stand-in for renamed library internals (gson) used by SpanTextUtils and by stand-ins LinkedEntrySet; members as their callers use them.
import java.util.Iterator;
import java.util.Map;

public class LinkedEntryIterator implements Iterator<Map.Entry<String, Object>> {
    final Iterator<Map.Entry<String, Object>> it;

    public LinkedEntryIterator(Iterator<Map.Entry<String, Object>> it) {
        this.it = it;
    }

    @Override
    public boolean hasNext() {
        return it.hasNext();
    }

    @Override
    public Map.Entry<String, Object> next() {
        return it.next();
    }

    public Map.Entry<String, Object> nextEntry() {
        return it.next();
    }
}
