package unnamed;

// Stand-in for renamed library internals (androidx-webkit) that the mixed classes reach; members as their callers use them.
public class DateTimeFormatter6 extends SchemaSource {
    public DateTimeFormatter6() {
    }

    public DateTimeFormatter6(int p0) {
    }
}
