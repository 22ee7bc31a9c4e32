package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) that the mixed classes reach; members as their callers use them.
public class ShownMenu {
    public Object menu;
}
