package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) used by TaskRunner; members as their callers use them.
public class MenuState {
    public Object suppressCallbacks;
}
