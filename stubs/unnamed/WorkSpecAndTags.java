package unnamed;

// Stand-in for renamed library internals (androidx-work) used by VariantHolder; members as their callers use them.
public class WorkSpecAndTags {
    public Object id;
    public Object tags;
    public Object workSpec;
}
