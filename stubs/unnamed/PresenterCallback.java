package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by OverflowMenuPopup and by stand-ins PopupContent; members as their callers use them.
public class PresenterCallback {
}
