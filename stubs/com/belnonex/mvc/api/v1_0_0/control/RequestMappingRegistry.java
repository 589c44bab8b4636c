// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.control;

import java.util.LinkedHashMap;
import java.util.Map;

public class RequestMappingRegistry {

  private static final RequestMappingRegistry INSTANCE = new RequestMappingRegistry();

  private Map<String, HttpInvoker> invokers = new LinkedHashMap<String, HttpInvoker>();

  public static RequestMappingRegistry getInstance() {
    return INSTANCE;
  }

  public synchronized void register(String pattern, HttpInvoker invoker) {
    invokers.put(pattern, invoker);
  }

  public synchronized HttpInvoker getMappedInvoker(String uri, PathVariableCollector pvc) {
    return pvc.collect(invokers, uri);
  }
}
