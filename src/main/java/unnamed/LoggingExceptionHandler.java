/*
 * Coroutine base whose exception hook passes each throwable, with this context, to
 * AppHelpers.handleCoroutineException and always reports it handled.
 */
package unnamed;

public class LoggingExceptionHandler extends BaseCoroutine {

    @Override
    public final boolean handleException(Throwable t) {
        AppHelpers.handleCoroutineException(this.context, t);
        return true;
    }

    public LoggingExceptionHandler(TaskContext serviceContainer, boolean isShim) {
        super(serviceContainer, isShim);
    }
}
