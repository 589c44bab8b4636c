// Stand-in for the framework's async bundle.
package com.belnonex.async.v1_0_0;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AsyncChain {

  private boolean nativeThread;

  private AsyncChain(boolean nativeThread) {
    this.nativeThread = nativeThread;
  }

  public static AsyncChain create() {
    return new AsyncChain(false);
  }

  public static AsyncChain createNative() {
    return new AsyncChain(true);
  }

  public <T> T execute(final AsyncExecution<T> execution) {
    if (!nativeThread) {
      return execution.execute(new AsyncContext());
    }
    FutureTask<T> task = new FutureTask<T>(new Callable<T>() {
      @Override
      public T call() {
        return execution.execute(new AsyncContext());
      }
    });
    new Thread(task).start();
    try {
      return task.get();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }
    catch (ExecutionException e) {
      if (e.getCause() instanceof Error) {
        throw (Error) e.getCause();
      }
      throw (RuntimeException) e.getCause();
    }
  }
}
