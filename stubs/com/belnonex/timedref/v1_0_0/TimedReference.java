// Stand-in for the framework's timedref bundle.
package com.belnonex.timedref.v1_0_0;

public class TimedReference<T> {

  public static final long DEFAULT_TTL = 60 * 1000;

  private T object;
  private long expiry;

  public TimedReference(T object, long ttlMillis) {
    this.object = object;
    this.expiry = System.currentTimeMillis() + ttlMillis;
  }

  public TimedReference(T object) {
    this(object, DEFAULT_TTL);
  }

  public T getObject() {
    return object;
  }

  public boolean isExpired() {
    return System.currentTimeMillis() >= expiry;
  }
}
