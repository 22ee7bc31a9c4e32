package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MainDispatcher, PurchaseManager and by 3 library files that nothing calls; members as their callers use them.
public class FieldNames {
}
