// Stand-in for a Play Games v2 SDK internal error (an illegal state with a message).
package com.google.android.gms.internal.games_v2;

public class zzfx extends IllegalStateException {
    public zzfx(String message) { super(message); }
}
