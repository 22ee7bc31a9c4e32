/*
 * Supplies one of two results, chosen by a kind code: the coordinator of the owner's connection,
 * or a new StorageConnection to the canonical form of a file from the owner's config. Before the
 * new connection is built, that file's path is added to a shared set, so a second store on the
 * same file fails at once. Checked exceptions from resolving the file are rethrown unchecked.
 */
package unnamed;

import java.io.File;
import java.util.Set;

public final class DataStoreFactory extends LambdaBase implements Supplier {
    public final int kind;
    public final DataStoreOwner owner;

    public DataStoreFactory(DataStoreOwner owner, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        try {
            // Kind 0 only reads the existing connection, while every other kind creates a new one.
            switch (this.kind) {
                case 0:
                    return ((StorageConnection) this.owner.connection.getValue()).coordinator;
                default:
                    {
                        FileStorageConfig store = this.owner.config;
                        // Canonicalizing first makes different spellings of one file, such as a
                        // relative path or one with "..", map to the same key; getCanonicalFile
                        // can throw IOException.
                        File canonicalFile = ((File) store.produceFile.invoke()).getCanonicalFile();
                        // The check and the add share one lock so that two callers cannot both
                        // pass the check for the same path.
                        synchronized (FileStorageConfig.activeFilesLock) {
                            String absolutePath = canonicalFile.getAbsolutePath();
                            Set activeFiles = FileStorageConfig.activeFiles;
                            if (activeFiles.contains(absolutePath)) {
                                String message = "There are multiple DataStores active for the same file: " + absolutePath
                                        + ". You should either maintain your DataStore as a singleton or confirm that there is no two DataStore's active on the same file (by confirming that the scope is cancelled).";
                                throw new IllegalStateException(message.toString());
                            }
                            activeFiles.add(absolutePath);
                        }
                        // The coordinator is produced for this canonical file, and the
                        // FileCallback is built on the same file.
                        return new StorageConnection(canonicalFile, store.serializer, (ProcessCoordinator) store.coordinatorProducer.invoke(canonicalFile), new FileCallback(0, canonicalFile));
                    }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows checked exceptions (such as IOException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
