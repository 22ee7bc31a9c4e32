package unnamed;

// Stand-in for renamed library internals (unidentified library) used by OverflowMenuPopup and by stand-ins PopupContent; members as their callers use them.
public class PresenterCallback {
}
