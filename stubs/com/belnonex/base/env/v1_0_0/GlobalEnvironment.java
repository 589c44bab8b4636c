// Stand-in for the framework's environment bundle.
package com.belnonex.base.env.v1_0_0;

public class GlobalEnvironment {

  private static final GlobalEnvironment INSTANCE = new GlobalEnvironment();

  public static GlobalEnvironment getInstance() {
    return INSTANCE;
  }

  public String get(String key, String defaultValue) {
    return System.getProperty(key, defaultValue);
  }
}
