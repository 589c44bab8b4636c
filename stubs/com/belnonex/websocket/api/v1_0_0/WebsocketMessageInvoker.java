// Stand-in for the framework's websocket.api bundle.
package com.belnonex.websocket.api.v1_0_0;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;

public interface WebsocketMessageInvoker {
  public Object invoke(WebsocketMessage<?> message, PathVariableCollector pvc, AsyncContext context)
      throws Exception;
}
