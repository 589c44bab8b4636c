// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.control;

import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.osgi.util.v1_0_0.Ordered;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpInvokerInterceptor extends Ordered {
  public boolean canHandle(HttpServletRequest request, HttpServletResponse response,
      PathVariableCollector pvc, RequestMeta meta, HttpInvoker invoker);

  public boolean beforeInvocation(HttpServletRequest request, HttpServletResponse response,
      PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker) throws Exception;

  public void invocationSuccess(HttpServletRequest request, HttpServletResponse response,
      PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker) throws Exception;

  public void invocationFailed(HttpServletRequest request, HttpServletResponse response,
      PathVariableCollector pvc, Exception exception, HttpInvoker invoker) throws Exception;

  public void invokeFinally(HttpServletRequest request, HttpServletResponse response,
      PathVariableCollector pvc, HttpInvoker invoker) throws Exception;
}
