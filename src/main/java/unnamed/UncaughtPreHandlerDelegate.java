/*
 * Exception handler element that, only on API levels 26 and 27, forwards each handled exception,
 * with the current thread, to the handler returned by Thread's static
 * getUncaughtExceptionPreHandler. The method is found by reflection on first use and cached in
 * _preHandler. On all other API levels handleException does nothing, and exceptions thrown by the
 * reflective invoke propagate to the caller.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtPreHandlerDelegate extends ContextElementBase implements ExceptionHandlerElement {

  // Holds this object until the pre-handler method has been looked up, then the Method (or null).
  private volatile Object _preHandler;

  public UncaughtPreHandlerDelegate() {
      super(ContextKeys.EXCEPTION_HANDLER);
      // this serves as the not-yet-looked-up marker, so a cached null can mean the lookup failed.
      this._preHandler = this;
  }

  @Override
  public final void handleException(ExecutionContext container, Throwable e) throws IllegalAccessException, InvocationTargetException {
      if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
          Object preHandler = _preHandler;
          Method method;

          if (preHandler != this) {
              method = (Method) preHandler;
          } else {

              try {
                  method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");

                  // Only a public static method is kept, because it is invoked with a null
                  // receiver.
                  if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                      method = null;
                  }

              } catch (Throwable e2) {
                  // Any lookup failure caches null, so later calls skip the reflection.
                  method = null;

              }

              _preHandler = method;
          }

          Object result = method != null ? method.invoke(null) : null;
          Thread.UncaughtExceptionHandler uncaughtExceptionPreHandler =
                  result instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) result : null;

          // A null or non-handler result means the exception is not forwarded.
          if (uncaughtExceptionPreHandler != null) {
              uncaughtExceptionPreHandler.uncaughtException(Thread.currentThread(), e);
          }

      }

  }

}
