package unnamed;

// Stand-in for renamed library internals (measurement) that the first commit lacks; used by TaskRunner; members as their callers use them.
public class ItemBuilder extends MessageBuilder {
}
