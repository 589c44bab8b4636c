// Stand-in for the framework's websocket.api bundle.
package com.belnonex.websocket.api.v1_0_0;

public class WebsocketMessage<T> {

  private WebsocketSession session;
  private T payload;

  public WebsocketMessage(WebsocketSession session, T payload) {
    this.session = session;
    this.payload = payload;
  }

  public WebsocketSession getSession() {
    return session;
  }

  public T getPayload() {
    return payload;
  }
}
