// Stand-in for the framework's websocket.api bundle.
package com.belnonex.websocket.api.v1_0_0;

public class WebsocketSession {

  private String uri;

  public WebsocketSession(String uri) {
    this.uri = uri;
  }

  public String getUri() {
    return uri;
  }
}
