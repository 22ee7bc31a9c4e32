package unnamed;

/**
 * The techs (or class skills) list of a building dialog: the building, what it lists, the views
 * and what to run when it closes.
 */
public final class ClassesDialog {
    public Object activity;
    public Object screen;
    public Object dialog;
    public Object layout;
    public Object itemClick;
    public Object callback;
    public Building building;
    public boolean classes;
    public Runnable onDone;
}
