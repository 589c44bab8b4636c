// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.view;

import java.util.Map;

public interface ModelEnhancer {
  public void enhance(Map<Object, Object> model);
}
