package unnamed;

// Stand-in for renamed library internals (kotlin-coroutines) used by SpanTextUtils; members as their callers use them.
import java.util.ArrayList;
import java.util.Collection;

public final class ExceptionHandlers {
    public static final Collection<ContextExceptionHandler> handlers = new ArrayList<>();
}
