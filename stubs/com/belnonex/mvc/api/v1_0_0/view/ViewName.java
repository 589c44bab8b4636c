// Stand-in for the framework's mvc.api bundle.
package com.belnonex.mvc.api.v1_0_0.view;

public class ViewName {

  private String name;
  private String resolver;

  public ViewName(String name) {
    this(name, null);
  }

  public ViewName(String name, String resolver) {
    this.name = name;
    this.resolver = resolver;
  }

  public String getName() {
    return name;
  }

  public String getResolver() {
    return resolver;
  }

  @Override
  public String toString() {
    return resolver == null ? name : resolver + ":" + name;
  }
}
