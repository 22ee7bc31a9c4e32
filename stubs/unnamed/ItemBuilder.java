package unnamed;

// Stand-in for renamed library internals (measurement) used by TaskRunner; members as their callers use them.
public class ItemBuilder extends MessageBuilder {
}
