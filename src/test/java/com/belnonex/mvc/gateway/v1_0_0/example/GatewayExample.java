/*
 * Hosts the gateway outside a container: startFramework starts Felix and runs the Activator on the
 * framework's own context, which registers the GatewayServlet service; gateway fetches it;
 * startServer mounts it on Jetty under /app. startFramework must run before gateway, and pages
 * need their invokers and view resolvers registered before requests arrive, which main does before
 * serving. main adds one invoker and one plain-text resolver, then serves on the port from args[0]
 * or 8080 and blocks until the server stops.
 */
package com.belnonex.mvc.gateway.v1_0_0.example;

import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;
import com.belnonex.mvc.api.v1_0_0.view.ViewResolver;
import com.belnonex.mvc.gateway.v1_0_0.GatewayServlet;
import com.belnonex.mvc.gateway.v1_0_0.activator.Activator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/** The host's part: Felix, the gateway's Activator, and Jetty serving it under /app. */
public class GatewayExample {

  /**
   * Demo page at /app/hello/{name}: for /app/hello/World the invoker stores World under name and
   * the view prints Hello, World.
   */
  public static void main(String[] args) throws Exception {
    BundleContext context = startFramework();
    RequestMappingRegistry.getInstance().register("/hello/{name}", new HttpInvoker() {
      @Override
      public AsyncPromise<ModelAndView> invoke(HttpServletRequest request, HttpServletResponse response,
          PathVariableCollector pvc, AsyncContext ctx, ModelAndView mav) {
        mav.getModel().put("name", pvc.get("name"));
        mav.setViewName(new ViewName("hello"));
        return AsyncPromise.wrap(mav);
      }
    });
    context.registerService(ViewResolver.class, new ViewResolver() {
      @Override
      public int getOrder() {
        return 0;
      }

      @Override
      public String getName() {
        return "example";
      }

      @Override
      public View resolveView(ViewName viewName, Locale locale) {
        // Only the view name hello resolves here; any other gives null.
        if (!"hello".equals(viewName.getName())) {
          return null;
        }
        return new View() {
          @Override
          public void render(HttpServletRequest request, HttpServletResponse response, Map<Object, Object> model)
              throws Exception {
            response.setContentType("text/plain");
            response.getWriter().print("Hello, " + model.get("name"));
          }
        };
      }
    }, null);
    startServer(gateway(context), args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
  }

  public static BundleContext startFramework() throws Exception {
    Map<String, Object> config = new HashMap<String, Object>();
    // Storage is wiped the first time each framework instance initialises, so each launch starts
    // from an empty cache.
    config.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    Felix felix = new Felix(config);
    felix.start();
    // The Activator is started by hand on the framework's own context, not installed as a bundle,
    // so the gateway service and Activator.getContext both belong to that context.
    new Activator().start(felix.getBundleContext());
    return felix.getBundleContext();
  }

  public static GatewayServlet gateway(BundleContext context) {
    // Needs startFramework first; it returns the service object the Activator registered.
    return context.getService(context.getServiceReference(GatewayServlet.class));
  }

  public static Server startServer(final GatewayServlet gateway, int port) throws Exception {
    // Port 0 binds any free port, which the test reads back through getURI.
    Server server = new Server(port);
    ServletContextHandler handler = new ServletContextHandler();
    handler.setContextPath("/app");
    // Sends every path under /app to gateway.service; checked exceptions become ServletException
    // so Jetty answers with an error response.
    handler.addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        try {
          gateway.service(request, response);
        }
        catch (Exception e) {
          throw new ServletException(e);
        }
      }
    }), "/*");
    server.setHandler(handler);
    server.start();
    // Already started; main blocks on join, while the test goes on to register more servlets and
    // services.
    return server;
  }
}
