// Stand-in for the framework's annotation bundle.
package com.belnonex.annotation.base.v1_0_0.registry;

public interface BootStateful {
  public boolean isReady();
}
