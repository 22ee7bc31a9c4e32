package unnamed;

// Stand-in for renamed library internals (unidentified library) used by OverflowMenuPopup and by stand-ins PopupMenuHelper; members as their callers use them.
public class PopupContent {
    public void setPresenterCallback(PresenterCallback p0) {
    }
}
