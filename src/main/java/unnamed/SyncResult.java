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
}
