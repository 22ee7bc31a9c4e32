/*
 * Reports a finished job's result: await unboxes the stored state, rethrows a stored exception
 * unchecked, and calls Check.fail while the state is still Pending.
 */
package unnamed;

public class DeferredImpl extends AbstractJob implements ChildJob
{
    public DeferredImpl(final ServiceContainer parent, final boolean active) {
        super(parent, active);
    }

    @Override
    public final Object await() {
        final Object state = this.getState();
        if (!(state instanceof Pending)) {
            if (state instanceof ExceptionResult) {
                // The declared return type only lets this call be written as a throw; sneakyThrow
                // itself always throws.
                throw sneakyThrow(((ExceptionResult)state).exception);
            }
            return Pack.unbox(state);
        }
        else
        {
            Check.fail("This job has not completed yet");
            return null;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
