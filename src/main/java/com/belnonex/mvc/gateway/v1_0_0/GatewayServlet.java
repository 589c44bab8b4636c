/*
 * Defines the entry point that sends HTTP requests, forwards and websocket messages to mapped
 * invokers, and reports whether a websocket URI has a mapping.
 */
package com.belnonex.mvc.gateway.v1_0_0;

import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface GatewayServlet {
   public void service (HttpServletRequest req, HttpServletResponse resp) throws Exception;
   public Object forward (HttpServletRequest req, HttpServletResponse resp) throws Exception;
   public void service(WebsocketMessage<?> message) throws Exception;
   public boolean websocketReady(String uri);
}
