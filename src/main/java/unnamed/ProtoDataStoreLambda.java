/*
 * Supplier whose kind selects an action on argument, so the argument's type must match the kind.
 * The kinds check a preferences file path, release a data-store path from the shared registry,
 * dispose a handle, fetch a list while turning peer-verification failures into an empty list,
 * return a stored list, or evaluate a comparison for any other kind.
 */
package unnamed;

import java.io.File;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

public final class ProtoDataStoreLambda extends LambdaBase implements Supplier {
    public final int kind;
    public final Object argument;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            default: {
                return Comparison.evaluate((ComparisonInput)this.argument);
            }
            case 4: {
                // Kind 4 accepts a file only when the text after the dot found by StringSearch is
                // preferences_pb; for a name such as settings.preferences_pb, the absolute file is
                // returned. A name with no dot gives an empty extension and is rejected.
                final File file = (File) ((LazyContextProvider)this.argument).invoke();
                final String name = file.getName();
                final String str = "";
                final int dotIndex = StringSearch.lastIndexOf(name, '.', 0, 6);
                String substring = str;
                if (dotIndex != -1) {
                    substring = name.substring(dotIndex + 1, name.length());
                }
                File absoluteFile = null;
                if (substring.equals("preferences_pb")) {
                    absoluteFile = file.getAbsoluteFile();
                }
                else {
                    // absoluteFile stays null on this path, so null is returned if ErrorLog.fail
                    // does not throw.
                    ErrorLog.fail(file, " does not match required extension for Preferences file: preferences_pb", "File extension for file: ");
                }
                return absoluteFile;
            }
            case 3: {
                ((Cancellable)this.argument).dispose();
                return UnitValue.INSTANCE;
            }
            case 2: {
                try {
                    // lets the checked exception thrown by the supplier be caught here
                    if (false) {
                        throw (SSLPeerUnverifiedException) null;
                    }
                    return (List)((Supplier)this.argument).invoke();
                }
                catch (SSLPeerUnverifiedException ex) {
                    return EmptyLists.EMPTY;
                }
            }
            case 1: {
                return (List)this.argument;
            }
            case 0: {
                // The removal runs under activeFilesLock so it cannot interleave with other code
                // holding that lock.
                synchronized (DataStoreRegistry.activeFilesLock) {
                    DataStoreRegistry.activeFiles.remove(((File)this.argument).getAbsolutePath());
                    return UnitValue.INSTANCE;
                }
            }
        }
    }

    public ProtoDataStoreLambda(final int kind, final Object argument) {
        super(0);
        this.kind = kind;
        this.argument = argument;
    }
}
