package unnamed;

// Stand-in for renamed library internals (Play Billing: what a query parameters builder holds, MultiRoleAdapter 21); the
// product list (ImmutableItems) is one.
public interface DelegateTarget {
}
