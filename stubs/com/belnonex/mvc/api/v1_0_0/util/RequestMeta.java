// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.util;

public class RequestMeta {

  private String method;
  private String path;

  public RequestMeta(String method, String path) {
    this.method = method;
    this.path = path;
  }

  public String getMethod() {
    return method;
  }

  public String getPath() {
    return path;
  }
}
