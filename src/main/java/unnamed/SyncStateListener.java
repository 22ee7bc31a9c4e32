package unnamed;

/**
 * Told when the cloud sync state changes and when a sync run has finished.
 */
public interface SyncStateListener {
    void onFlagsChanged(boolean ignored, boolean force);

    void onSyncFinished(boolean fromServer);
}
