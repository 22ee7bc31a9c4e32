package unnamed;

// Stand-in for renamed library internals (unidentified library) used by ItemMessage and by stand-ins ConfigBase; members as their callers use them.
public class ItemMessageBuilder {
    public ItemMessageBuilder() {
    }

    public ItemMessageBuilder(ItemMessage p0) {
    }
}
