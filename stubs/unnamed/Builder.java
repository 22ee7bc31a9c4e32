package unnamed;

// Stand-in for renamed library internals (protobuf-lite) used by RequestHolder and by 1 library file that nothing calls; members as their callers use them.
public class Builder {
    public Object data;
    public Object extra;
    public Object headers;
    public Object left;
    public Object name;
    public Object right;

    public EventPayload build() {
        return null;
    }
}
