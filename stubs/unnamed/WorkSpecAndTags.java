package unnamed;

// Stand-in for renamed library internals (androidx-work) that the first commit lacks; used by VariantHolder; members as their callers use them.
public class WorkSpecAndTags {
    public Object id;
    public Object tags;
    public Object workSpec;
}
