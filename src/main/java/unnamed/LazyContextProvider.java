/*
 * Supplier whose kind picks what invoke builds from the stored context. Kind 0 resolves a
 * DataStore file named after a PreferencesDelegate's fileName plus the .preferences_pb suffix. Any
 * other kind opens the SharedPreferences named by the string name in private mode.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public final class LazyContextProvider extends LambdaBase implements ValueSupplier {
    public final int kind;
    public final Context context;
    public final Object name;

    public LazyContextProvider(Context context, Object name, int kind) {
        super(0);
        this.kind = kind;
        this.context = context;
        this.name = name;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object name = this.name;
        Context context = this.context;
        switch(kind) {
            case 0:
                return DataStoreFiles.dataStoreFile(context, ((PreferencesDelegate)name).fileName.concat(".preferences_pb"));
            default:
                SharedPreferences preferences = context.getSharedPreferences((String)name, 0);
                // The getClass call serves as a null check, so a null preferences object throws a
                // NullPointerException here.
                preferences.getClass();
                return preferences;
        }
    }
}
