// Stand-in for the framework's osgi.util bundle.
package com.belnonex.osgi.util.v1_0_0;

import java.util.Comparator;

public interface Ordered {

  /** Sorts the lowest order first. */
  public static final Comparator<Ordered> ASCEND = new Comparator<Ordered>() {
    @Override
    public int compare(Ordered a, Ordered b) {
      return Integer.compare(a.getOrder(), b.getOrder());
    }
  };

  public int getOrder();
}
