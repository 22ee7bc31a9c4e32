package unnamed;

import com.google.android.gms.measurement.internal.zzr;
import java.util.concurrent.atomic.AtomicReference;

// Stand-in for renamed library internals (measurement) used by TaskRunner and by stand-ins ContextHolder; members as their callers use them.
public class LoginForm implements Runnable {
    public LoginForm() {
    }

    public LoginForm(ContextHolder p0, AtomicReference p1, String p2, String p3, zzr p4, int p5, boolean p6) {
    }

    public void run() {
    }
}
