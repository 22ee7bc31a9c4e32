package unnamed;

// Stand-in for renamed library internals (unidentified library) used by CronetUploadSink and by stand-ins BaseUploadSink; members as their callers use them.
public class UploadProvider {
}
