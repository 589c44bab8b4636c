// Stand-in for the framework's annotation bundle.
package com.belnonex.annotation.base.v1_0_0.lifecycle;

import java.lang.ref.WeakReference;

import org.osgi.framework.BundleContext;

public interface BundleContextAware {
  public void setBundleContext(WeakReference<BundleContext> context);
}
