/*
 * Attaches a callback to a ListenableFuture. a wraps the future and callback in a runnable and
 * registers it as a listener on the given executor. When the future completes, the runnable reads
 * the result through b and passes it to onSuccess, or passes the failure to onFailure.
 */
package com.google.common.util.concurrent;

import g2.h_2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class b_2 extends c_2 {
  
  private  static final class a_2 implements Runnable {
	final Future n;
    final FutureCallback o;

    a_2(Future future1, FutureCallback futurecallback) {
    	n = future1;
      o = futurecallback;
    }

    @Override
    public void run() {
      Object obj;
      try {
        // Listeners run only after the future completes, so b's done check holds here.
        obj = b_2.b(n);
      }
      catch (ExecutionException executionexception) {
        // The callback gets the task's own exception, not the ExecutionException wrapper.
        o.onFailure(executionexception.getCause());
        return;
      }
      catch (RuntimeException runtimeexception) {
    	  o.onFailure(runtimeexception);
        return;
      }
      catch (Error error) {
    	  o.onFailure(error);
        return;
      }          
      o.onSuccess(obj);
    }

    @Override
    public String toString() {
      return g2.d_2.a(this).c(o).toString();
    }
  }

  public static void a(ListenableFuture future, FutureCallback callback, Executor executor) {
	  h_2.i(callback);
      a_2 callbackrunnable = new a_2(future, callback);
      future.addListener(callbackrunnable, executor);
  }

  public static Object b(Future future) throws ExecutionException {
    h_2.o(future.isDone(), "Future was expected to be done: %s", future);
    return e_2.a(future);
  }


}
