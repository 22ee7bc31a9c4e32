package unnamed;

// Stand-in for a renamed Cronet internal: a step of an upload's data provider that the executor runs (DispatchRunnable2 26).
public interface UploadCallback {
    void execute() throws Exception;
}
