package unnamed;

// Stand-in for renamed library internals (okhttp-okio) used by CommonUtils; members as their callers use them.
public class FrameData {
}
