// Stand-in for the framework's async bundle.
package com.belnonex.async.v1_0_0;

import java.util.ArrayList;
import java.util.List;

public class AsyncPromise<T> {

  public interface DoneCallback<T> {
    void callback(T t) throws Exception;
  }

  private boolean settled;
  private T value;
  private Exception exception;
  private List<DoneCallback<T>> doneCallbacks = new ArrayList<DoneCallback<T>>();
  private List<DoneCallback<Exception>> exceptionCallbacks = new ArrayList<DoneCallback<Exception>>();
  private List<DoneCallback<Void>> finallyCallbacks = new ArrayList<DoneCallback<Void>>();

  public static <T> AsyncPromise<T> wrap(T value) {
    AsyncPromise<T> promise = new AsyncPromise<T>();
    promise.settled = true;
    promise.value = value;
    return promise;
  }

  public void resolve(T value) throws Exception {
    settle(value, null);
  }

  public void reject(Exception exception) throws Exception {
    settle(null, exception);
  }

  private void settle(T value, Exception exception) throws Exception {
    synchronized (this) {
      this.value = value;
      this.exception = exception;
      settled = true;
    }
    if (exception == null) {
      for (DoneCallback<T> callback : doneCallbacks) {
        callback.callback(value);
      }
    }
    else {
      for (DoneCallback<Exception> callback : exceptionCallbacks) {
        callback.callback(exception);
      }
    }
    for (DoneCallback<Void> callback : finallyCallbacks) {
      callback.callback(null);
    }
  }

  private synchronized <C> boolean keep(List<C> callbacks, C callback) {
    if (!settled) {
      callbacks.add(callback);
    }
    return !settled;
  }

  public void whenDone(DoneCallback<T> callback) throws Exception {
    if (!keep(doneCallbacks, callback) && exception == null) {
      callback.callback(value);
    }
  }

  public void whenException(DoneCallback<Exception> callback) throws Exception {
    if (!keep(exceptionCallbacks, callback) && exception != null) {
      callback.callback(exception);
    }
  }

  public void whenFinally(DoneCallback<Void> callback) throws Exception {
    if (!keep(finallyCallbacks, callback)) {
      callback.callback(null);
    }
  }
}
