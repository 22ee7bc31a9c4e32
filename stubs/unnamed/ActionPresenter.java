package unnamed;

// Stand-in for renamed library internals (unidentified library) used by MultiRoleAdapter; members as their callers use them.
public class ActionPresenter {
    public MenuPresenterCallback callback;
    public Object menu;
}
