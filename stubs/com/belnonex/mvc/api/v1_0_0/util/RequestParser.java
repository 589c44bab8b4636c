// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.util;

import javax.servlet.http.HttpServletRequest;

public class RequestParser {

  public static RequestMeta parse(HttpServletRequest request) {
    return new RequestMeta(request.getMethod(),
        request.getRequestURI().substring(request.getContextPath().length()));
  }
}
