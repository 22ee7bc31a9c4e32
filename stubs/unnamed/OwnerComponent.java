package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CallbackConsumer; members as their callers use them.
public class OwnerComponent {
}
