package unnamed;

public class DownloadBatchListener {
}
