package com.belnonex.mvc.gateway.v1_0_0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnonex.annotation.base.v1_0_0.registry.BootStateful;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvokerInterceptor;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.mvc.api.v1_0_0.view.ModelEnhancer;
import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;
import com.belnonex.mvc.api.v1_0_0.view.ViewResolver;
import com.belnonex.mvc.gateway.v1_0_0.example.GatewayExample;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessageInvoker;
import com.belnonex.websocket.api.v1_0_0.WebsocketSession;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.osgi.framework.BundleContext;

/** Runs by name: the readiness test needs the gateway's first request, made with no interceptor registered. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GatewayTest {

  /**
   * Framework context from startFramework; awaitsReadinessBeforeServing registers the interceptors
   * on it while the gateway is already serving.
   */
  static BundleContext context;
  /**
   * One instance backs both servlets and the websocket calls.
   */
  static GatewayServlet gateway;
  /**
   * The port Jetty picked for port 0; get builds every URL from it.
   */
  static int port;
  /**
   * Set by the test thread and read through isReady on whatever thread checks readiness, so
   * volatile makes the change visible there.
   */
  static volatile boolean ready;
  /**
   * Copy-on-write so interceptor calls may append from server threads while a test polls its size;
   * tests clear it before each request they check.
   */
  static List<String> log = new CopyOnWriteArrayList<String>();
  /**
   * Room and payload of the last websocket message, e.g. lobby hi.
   */
  static String chat;
  /**
   * Thread that ran the websocket invoker, compared with the test thread to tell an inline run
   * from a native-chain run.
   */
  static Thread chatThread;
  /**
   * Name of the thread that last ran Invoker; the native-chain test checks it is not a Jetty pool
   * thread.
   */
  static String pageThread;

  @BeforeClass
  public static void start() throws Exception {
    context = GatewayExample.startFramework();
    gateway = GatewayExample.gateway(context);
    // Port 0 lets Jetty bind any free port, read back on the next line.
    Server server = GatewayExample.startServer(gateway, 0);
    port = server.getURI().getPort();
    ((ServletContextHandler) server.getHandler()).addServlet(new ServletHolder(new HttpServlet() {
      @Override
      protected void service(HttpServletRequest request, HttpServletResponse response) {
        try {
          gateway.forward(request, response);
        }
        catch (Exception e) {
          // Unchecked wrapper because this service override declares no checked exceptions.
          throw new RuntimeException(e);
        }
      }
    }), "/direct/*");
    // The readiness the gateway waits on; it stays false until awaitsReadinessBeforeServing sets
    // ready.
    context.registerService(BootStateful.class, new BootStateful() {
      @Override
      public boolean isReady() {
        return ready;
      }
    }, null);
    // Source of the enhanced=yes that every expected body contains.
    context.registerService(ModelEnhancer.class, new ModelEnhancer() {
      @Override
      public void enhance(Map<Object, Object> model) {
        model.put("enhanced", "yes");
      }
    }, null);
    // Neither resolver is named by a plain ViewName; the expected bodies show alt, order 1, chosen
    // over main, order 2, unless the ViewName names main.
    context.registerService(ViewResolver.class, new Resolver("main", 2), null);
    context.registerService(ViewResolver.class, new Resolver("alt", 1), null);
    // One Invoker serves every pattern; each pattern has two segments, so /direct/7/8 matches none
    // and the test expects a 404.
    for (String pattern : new String[] {"/user/{id}", "/direct/{id}", "/guarded/{id}", "/view/{id}", "/fail/{id}",
        "/syserr/{id}"}) {
      com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry.getInstance().register(pattern, new Invoker());
    }
    // Written out in full because the websocket registry has the same simple name as the HTTP one
    // used above.
    com.belnonex.websocket.api.v1_0_0.RequestMappingRegistry.getInstance().register("/chat/{room}",
        new WebsocketMessageInvoker() {
          @Override
          public Object invoke(WebsocketMessage<?> message, PathVariableCollector pvc, AsyncContext context) {
            // For the message hi sent to /chat/lobby this gives lobby hi.
            chat = pvc.get("room") + " " + message.getPayload();
            chatThread = Thread.currentThread();
            return null;
          }
        });
  }

  @Test
  public void awaitsReadinessBeforeServing() throws Exception {
    // Runs the first request off the test thread so the test can see it stay blocked while ready
    // is false.
    FutureTask<String> request = new FutureTask<String>(new Callable<String>() {
      @Override
      public String call() throws Exception {
        return get("/user/1");
      }
    });
    new Thread(request).start();
    // Half a second with ready still false; the request must not have finished.
    Thread.sleep(500);
    assertFalse(request.isDone());
    ready = true;
    // get returns once the gateway serves the page; alt renders view 1 and the model holds id, the
    // request attribute role, and enhanced.
    assertEquals("200 alt:1 {enhanced=yes, id=1, role=admin}", request.get());
    // Registered in an order unlike their getOrder values, so the later test proves sorting: a
    // (1), b (2, vetoes) and c (3) guard /guarded, x (0) guards /fail.
    context.registerService(HttpInvokerInterceptor.class, new Recorder("b", 2, "/guarded", false), null);
    context.registerService(HttpInvokerInterceptor.class, new Recorder("a", 1, "/guarded", true), null);
    context.registerService(HttpInvokerInterceptor.class, new Recorder("c", 3, "/guarded", true), null);
    context.registerService(HttpInvokerInterceptor.class, new Recorder("x", 0, "/fail", true), null);
  }

  @Test
  public void failedPromiseAnswersTheErrorPage() throws Exception {
    log.clear();
    // The id boom rejects its promise; the expected body is the page for id 500, whose model
    // carries the request's javax.servlet.error.exception attribute as text.
    assertEquals("500 alt:500 {enhanced=yes, error=java.lang.IllegalStateException: boom, id=500, role=admin}",
        get("/fail/boom"));
    // Polls for up to about two seconds until the three calls of x are logged.
    for (int i = 0; i < 200 && log.size() < 3; i++) {
      Thread.sleep(10); // the forward ends the response before the interceptors run
    }
    // x proceeds, then sees the rejection with message boom, then its finally call.
    assertEquals(Arrays.asList("x before", "x failed boom", "x finally"), log);
  }

  @Test
  public void forwardRendersMappedPage() throws Exception {
    // Same page as through service, since /direct/{id} matches /direct/7.
    assertEquals("200 alt:7 {enhanced=yes, id=7, role=admin}", get("/direct/7"));
    assertTrue(get("/direct/7/8").startsWith("404 "));
  }

  @Test
  public void httpRequestRendersMappedPage() throws Exception {
    // Through service the /user/{id} pattern gives id 7; /nobody matches no pattern and gets a
    // 404.
    assertEquals("200 alt:7 {enhanced=yes, id=7, role=admin}", get("/user/7"));
    assertTrue(get("/nobody").startsWith("404 "));
  }

  @Test
  public void interceptorsRunInOrderAndVeto() throws Exception {
    log.clear();
    // a proceeds and b vetoes, so c's before and the Invoker never run: no id or role in the
    // model, and the view is b, the last name set, resolved by alt.
    assertEquals("200 alt:b {a=1, b=2, enhanced=yes}", get("/guarded/1"));
    // Success and finally still reach all three in order, c included though its before was
    // skipped.
    assertEquals(Arrays.asList("a before", "b before", "a success", "b success", "c success", "a finally",
        "b finally", "c finally"), log);
  }

  @Test
  public void nativeChainServesSamePageOnItsOwnThread() throws Exception {
    // With this property set the test expects the page and the websocket invoker to run off the
    // calling thread; cleared in finally so later tests run inline again.
    System.setProperty("strato.asyncchain.native", "true");
    try {
      assertEquals("200 alt:3 {enhanced=yes, id=3, role=admin}", get("/user/3"));
      assertFalse(pageThread.startsWith("qtp")); // not one of Jetty's threads
      gateway.service(new WebsocketMessage<String>(new WebsocketSession("/chat/lobby"), "hi"));
      // Waits up to about two seconds for the invoker's thread before comparing.
      for (int i = 0; i < 200 && chatThread == null; i++) {
        Thread.sleep(10);
      }
      assertNotSame(Thread.currentThread(), chatThread);
    }
    finally {
      System.clearProperty("strato.asyncchain.native");
    }
  }

  @Test
  public void viewsResolveByPrecedence() throws Exception {
    // A view set on the ModelAndView is rendered as is, so its label has no resolver prefix.
    assertEquals("200 explicit {enhanced=yes, id=explicit, role=admin}", get("/view/explicit"));
    // The ViewName names main, so main renders it although alt comes first by order.
    assertEquals("200 main:named {enhanced=yes, id=named, role=admin}", get("/view/named"));
    // Both resolvers return null for missing, and the test expects a 500.
    assertTrue(get("/view/missing").startsWith("500 "));
  }

  @Test
  public void websocketMessageReachesItsInvoker() throws Exception {
    // Without the native property the invoker runs on the calling thread; room comes from the
    // /chat/{room} pattern.
    gateway.service(new WebsocketMessage<String>(new WebsocketSession("/chat/lobby"), "hi"));
    assertEquals("lobby hi", chat);
    assertSame(Thread.currentThread(), chatThread);
    try {
      // An unmapped URI makes service throw with exactly this message.
      gateway.service(new WebsocketMessage<String>(new WebsocketSession("/nowhere"), "hi"));
      fail();
    }
    catch (RuntimeException e) {
      assertEquals("No websocket invoker found for /nowhere", e.getMessage());
    }
  }

  @Test
  public void websocketReadyTellsMappedUris() {
    // True only for a URI that matches a registered websocket pattern.
    assertTrue(gateway.websocketReady("/chat/lobby"));
    assertFalse(gateway.websocketReady("/nowhere"));
  }

  /**
   * GET under /app on the test server, answered as the status, a space and the whole body.
   */
  static String get(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/app" + path)
        .openConnection();
    int code = connection.getResponseCode();
    // HttpURLConnection throws from getInputStream for codes of 400 and up, so error bodies are
    // read from getErrorStream.
    InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
    // The \A delimiter makes next return the whole body as one token; an empty body would make
    // next throw.
    return code + " " + new Scanner(body, "UTF-8").useDelimiter("\\A").next();
  }

  /** Every page: the model holds the id, the view is named by it; the id boom fails. */
  static class Invoker implements HttpInvoker {
    /**
     * Records its thread, then either rejects with the id as message or fills the model, sets role
     * on the request and names the view after the id, returning an already settled promise.
     */
    @Override
    public AsyncPromise<ModelAndView> invoke(HttpServletRequest request, HttpServletResponse response,
        PathVariableCollector pvc, AsyncContext ctx, ModelAndView mav) throws Exception {
      String id = pvc.get("id");
      pageThread = Thread.currentThread().getName();
      if ("boom".equals(id)) {
        AsyncPromise<ModelAndView> failed = new AsyncPromise<ModelAndView>();
        failed.reject(new IllegalStateException(id));
        return failed;
      }
      // The error page request arrives with id 500; String.valueOf of the stored exception gives
      // java.lang.IllegalStateException: boom.
      if ("500".equals(id)) {
        mav.getModel().put("error", String.valueOf(request.getAttribute("javax.servlet.error.exception")));
      }
      // Set on the request, not the model; the expected bodies still show it in the rendered
      // model.
      request.setAttribute("role", "admin");
      mav.getModel().put("id", id);
      // Only the id named gets a resolver name, main; every other id leaves the choice to order.
      mav.setViewName(new ViewName(id, "named".equals(id) ? "main" : null));
      if ("explicit".equals(id)) {
        // Only for explicit: a view set directly, which the expected body shows rendered without
        // any resolver.
        mav.setView(new Page("explicit"));
      }
      return AsyncPromise.wrap(mav);
    }
  }

  /** Writes its label and the model, less the container's attributes. */
  static class Page implements View {
    String label;

    Page(String label) {
      this.label = label;
    }

    @Override
    public void render(HttpServletRequest request, HttpServletResponse response, Map<Object, Object> model)
        throws Exception {
      // TreeMap sorts keys, fixing the printed order, e.g. {enhanced=yes, id=7, role=admin}.
      Map<Object, Object> shown = new TreeMap<Object, Object>();
      for (Map.Entry<Object, Object> entry : model.entrySet()) {
        // Any key with a dot, such as javax.servlet.error.exception, is left out.
        if (!entry.getKey().toString().contains(".")) {
          shown.put(entry.getKey(), entry.getValue());
        }
      }
      response.getWriter().print(label + " " + shown);
    }
  }

  /**
   * Resolves every name except missing to a Page labelled with its own name, e.g. alt:7.
   */
  static class Resolver implements ViewResolver {
    String name;
    int order;

    Resolver(String name, int order) {
      this.name = name;
      this.order = order;
    }

    @Override
    public int getOrder() {
      return order;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public View resolveView(ViewName viewName, Locale locale) {
      return "missing".equals(viewName.getName()) ? null : new Page(name + ":" + viewName.getName());
    }
  }

  /** Logs its calls; its beforeInvocation names its own view and answers as told. */
  static class Recorder implements HttpInvokerInterceptor {
    String name;
    int order;
    String path;
    boolean proceed;

    Recorder(String name, int order, String path, boolean proceed) {
      this.name = name;
      this.order = order;
      this.path = path;
      this.proceed = proceed;
    }

    @Override
    public int getOrder() {
      return order;
    }

    @Override
    public boolean canHandle(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc,
        RequestMeta meta, HttpInvoker invoker) {
      // Prefix test on the parsed path: /guarded/1 reaches a, b and c, while x sees only paths
      // under /fail.
      return meta.getPath().startsWith(path);
    }

    @Override
    public boolean beforeInvocation(HttpServletRequest request, HttpServletResponse response,
        PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker) {
      log.add(name + " before");
      // Each before adds its order under its name and names its own view, so the body shows which
      // ran and which ran last.
      mav.getModel().put(name, order);
      mav.setViewName(new ViewName(name));
      // false vetoes the rest of the chain, as b does.
      return proceed;
    }

    @Override
    public void invocationSuccess(HttpServletRequest request, HttpServletResponse response,
        PathVariableCollector pvc, ModelAndView mav, HttpInvoker invoker) {
      log.add(name + " success");
    }

    @Override
    public void invocationFailed(HttpServletRequest request, HttpServletResponse response,
        PathVariableCollector pvc, Exception exception, HttpInvoker invoker) {
      log.add(name + " failed " + exception.getMessage());
    }

    @Override
    public void invokeFinally(HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc,
        HttpInvoker invoker) {
      log.add(name + " finally");
    }
  }
}
