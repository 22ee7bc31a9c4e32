/*
 * Suspension state for FileLockRunner.runLocked: it holds the last resumed result and a label,
 * plus public slots for a lock owner, an input stream, a file lock and a locked flag.
 */
package unnamed;

import java.io.FileInputStream;
import java.nio.channels.FileLock;

public final class FileLockContinuation extends ContinuationImpl {
    public final FileLockRunner owner;
    public Object result;
    public int label;
    public LockOwner fileOwner;
    public FileInputStream inputStream;
    public FileLock fileLock;
    public boolean locked;

    public FileLockContinuation(final FileLockRunner owner, final ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        this.result = o;
        // Sets the sign bit of label and then re-enters runLocked with this same object rather
        // than a new one.
        this.label |= Integer.MIN_VALUE;
        return this.owner.runLocked(null, this);
    }
}
