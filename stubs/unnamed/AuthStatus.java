package unnamed;

import android.app.PendingIntent;

// Stand-in for renamed library internals (gms-base) used by VariantHolder and by stand-ins AuthResponse; members as their callers use them.
public class AuthStatus {
    public PendingIntent resolution;
    public int statusCode;
}
