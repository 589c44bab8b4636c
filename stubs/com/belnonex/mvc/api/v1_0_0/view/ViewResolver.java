// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.view;

import com.belnonex.osgi.util.v1_0_0.Ordered;

import java.util.Locale;

public interface ViewResolver extends Ordered {
  public String getName();

  public View resolveView(ViewName viewName, Locale locale);
}
