package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by MultiTypeHolder; members as their callers use them.
public class ShownMenu {
    public Object menu;
}
