package unnamed;

// Stand-in for renamed library internals (measurement) that the mixed classes reach; members as their callers use them.
public class ItemBuilder extends MessageBuilder {
}
