package unnamed;

// Stand-in for renamed library internals (androidx-appcompat) that the first commit lacks; used by TaskRunner; members as their callers use them.
public class MenuState {
    public Object suppressCallbacks;
}
