/*
 * Adapts an HTTP request to the async framework: the chain calls execute, which runs the gateway's
 * doService with the given context. Checked failures are printed and rethrown unchecked, and the
 * result is always null because rendering happens in promise callbacks.
 */
package com.belnonex.mvc.gateway.v1_0_0.impl;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletExecution implements AsyncExecution<Object>{

  private HttpServletRequest request;
  private HttpServletResponse response;
  private DefaultGatewayServlet gatewayServlet;

  public ServletExecution(HttpServletRequest request,
      HttpServletResponse response, DefaultGatewayServlet gatewayServlet) {
    this.request = request;
    this.response = response;
    this.gatewayServlet = gatewayServlet;
}

  @Override
  public ModelAndView execute(AsyncContext context) {
    try{
      gatewayServlet.doService(request, response, context);
    }
    catch(Exception e){
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    return null;
  }
  
}
