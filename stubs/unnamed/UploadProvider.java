package unnamed;

// Stand-in for renamed library internals (unidentified library) that the first commit lacks; used by CronetUploadSink and by stand-ins BaseUploadSink; members as their callers use them.
public class UploadProvider {
}
