package unnamed;

// Stand-in for renamed library internals (mixed:unclear) that the mixed classes reach; members as their callers use them.
public class NumberValue implements JsValue {
    public NumberValue() {
    }

    public NumberValue(Double p0) {
    }
}
