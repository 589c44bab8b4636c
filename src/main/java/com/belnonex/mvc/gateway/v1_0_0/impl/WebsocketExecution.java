/*
 * Adapts a websocket message to the async framework: execute passes the message, the path
 * variables collected during URI matching, and the async context to the invoker. Failures are
 * printed and rethrown unchecked, and the result is always null.
 */
package com.belnonex.mvc.gateway.v1_0_0.impl;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncExecution;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessageInvoker;

public class WebsocketExecution implements AsyncExecution<Object> {
   
  private WebsocketMessage<?> message;
  private WebsocketMessageInvoker invoker;
  private PathVariableCollector pvc;

  public WebsocketExecution(WebsocketMessage<?> message, WebsocketMessageInvoker invoker, PathVariableCollector pvc) {
    this.message = message;
    this.invoker = invoker;
    this.pvc = pvc;
  }

  @Override
  public Object execute(AsyncContext context) {
    try{
      invoker.invoke(message, pvc, context);
      
    }
    catch(Exception e){
      e.printStackTrace();
      throw new RuntimeException(e);
    }
    return null;
  }
  

}
