// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.model;

import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;

import java.util.HashMap;
import java.util.Map;

public class ModelAndView {

  private Map<Object, Object> model = new HashMap<Object, Object>();
  private View view;
  private ViewName viewName;

  public Map<Object, Object> getModel() {
    return model;
  }

  public View getView() {
    return view;
  }

  public void setView(View view) {
    this.view = view;
  }

  public ViewName getViewName() {
    return viewName;
  }

  public void setViewName(ViewName viewName) {
    this.viewName = viewName;
  }
}
