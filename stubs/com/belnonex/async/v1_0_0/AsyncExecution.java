// Stand-in for the framework's async bundle.
package com.belnonex.async.v1_0_0;

public interface AsyncExecution<T> {
  public T execute(AsyncContext context);
}
