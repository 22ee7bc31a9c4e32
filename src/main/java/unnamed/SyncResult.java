package unnamed;

public final class SyncResult
{
    public boolean conflict;
    public boolean changed;
    public boolean merged;
    public boolean needsRetry;
    public boolean deleted;
    public int count;
    public int code;
    public byte[] payload;
    public boolean uploaded;
    public boolean failed;
    /** The remote blob needs a newer app version. */
    public boolean needsUpdate;
    /** Score or time changed through the sync. */
    public boolean statsUpdated;
    public int score;
    public int time;
    /** The merged blob to upload. */
    public byte[] data;
}
