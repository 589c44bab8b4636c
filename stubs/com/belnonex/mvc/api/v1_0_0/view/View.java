// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface View {
  public void render(HttpServletRequest request, HttpServletResponse response, Map<Object, Object> model)
      throws Exception;
}
