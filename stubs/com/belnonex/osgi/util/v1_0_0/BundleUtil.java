// Stand-in for the framework's osgi.util bundle.
package com.belnonex.osgi.util.v1_0_0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class BundleUtil {

  private static Map<List<Object>, ServiceTracker<Object, Object>> trackers = new HashMap<List<Object>, ServiceTracker<Object, Object>>();

  /**
   * A new mutable list of the services registered under the type now, null when there are none.
   */
  public static <T> List<T> getServices(BundleContext context, Class<T> type, String filter) {
    List<T> services = new ArrayList<T>();
    try {
      for (ServiceReference<T> reference : context.getServiceReferences(type, filter)) {
        services.add(context.getService(reference));
      }
    }
    catch (InvalidSyntaxException e) {
      throw new IllegalArgumentException(e);
    }
    return services.isEmpty() ? null : services;
  }

  /**
   * The same through a ServiceTracker kept per context, type and filter, which sees the services
   * registered later.
   */
  public static <T> List<T> getCachedServices(BundleContext context, Class<T> type, String filter) {
    List<Object> key = Arrays.<Object>asList(context, type, filter);
    ServiceTracker<Object, Object> tracker;
    synchronized (trackers) {
      tracker = trackers.get(key);
      if (tracker == null) {
        try {
          tracker = new ServiceTracker<Object, Object>(context, context.createFilter(
              "(&(objectClass=" + type.getName() + ")" + (filter == null ? "" : filter) + ")"), null);
        }
        catch (InvalidSyntaxException e) {
          throw new IllegalArgumentException(e);
        }
        tracker.open();
        trackers.put(key, tracker);
      }
    }
    List<T> services = new ArrayList<T>();
    for (Object service : tracker.getServices(new Object[0])) {
      services.add(type.cast(service));
    }
    return services;
  }
}
