// Stand-in for the framework's websocket.api bundle.
package com.belnonex.websocket.api.v1_0_0;

import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestMappingRegistry {

  private static final RequestMappingRegistry INSTANCE = new RequestMappingRegistry();

  private Map<String, WebsocketMessageInvoker> invokers = new LinkedHashMap<String, WebsocketMessageInvoker>();

  public static RequestMappingRegistry getInstance() {
    return INSTANCE;
  }

  public synchronized void register(String pattern, WebsocketMessageInvoker invoker) {
    invokers.put(pattern, invoker);
  }

  public synchronized WebsocketMessageInvoker getMappedInvoker(String uri, PathVariableCollector pvc) {
    return pvc.collect(invokers, uri);
  }
}
