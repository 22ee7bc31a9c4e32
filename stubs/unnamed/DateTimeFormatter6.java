package unnamed;

// Stand-in for renamed library internals (androidx-webkit) used by MultiRoleAdapter; members as their callers use them.
public class DateTimeFormatter6 extends SchemaSource {
    public DateTimeFormatter6() {
    }

    public DateTimeFormatter6(int p0) {
    }
}
