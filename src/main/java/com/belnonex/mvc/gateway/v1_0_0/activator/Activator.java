package com.belnonex.mvc.gateway.v1_0_0.activator;

import com.belnonex.mvc.gateway.v1_0_0.GatewayServlet;
import com.belnonex.mvc.gateway.v1_0_0.impl.DefaultGatewayServlet;

import java.lang.ref.WeakReference;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the bundle: registers the gateway as the GatewayServlet service and keeps the bundle's
 * context for the lookups that the gateway makes.
 */
public class Activator implements BundleActivator {

  private static BundleContext context;

  public static BundleContext getContext() {
    return context;
  }

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    context = bundleContext;
    DefaultGatewayServlet gateway = new DefaultGatewayServlet();
    // The gateway holds the context only weakly; the static field keeps it reachable until stop
    // clears it, and getContext returns null from then on.
    gateway.setBundleContext(new WeakReference<BundleContext>(bundleContext));
    bundleContext.registerService(GatewayServlet.class, gateway, null);
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {
    context = null;
  }
}
