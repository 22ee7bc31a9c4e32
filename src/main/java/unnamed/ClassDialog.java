package unnamed;

/** The class (tech) dialog of a building as ActionClickListener 25 and DismissActionListener 9 use it: its owner (the
 * activity), guild screen, dialog and holder. */
public final class ClassDialog {
    public Object owner;
    public Object guild;
    public Object dialog;
    public Object holder;
    /** Its activity and layout (ActionClickListener6 6 shows item tips there). */
    public Object activity;
    public Object anchor;
}
