/*
 * Contract for handling a throwable in the context of a ServiceContainer; implementations may
 * throw reflection exceptions.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;

public interface ExceptionHandler extends BaseHandler {
  void handleException(ServiceContainer serviceContainer, Throwable throwable)
      throws IllegalAccessException, InvocationTargetException;
}
