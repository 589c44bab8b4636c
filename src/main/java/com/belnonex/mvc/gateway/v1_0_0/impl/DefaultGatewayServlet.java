/*
 * Routes HTTP requests and websocket messages to invokers found by URI in the mapping registries,
 * first blocking until every registered boot-state service reports ready. HTTP requests are
 * scheduled on an async chain as a ServletExecution, which calls back into doService. There, the
 * filtered and ordered interceptors run before the invoker, and promise callbacks either render
 * the resulting view or forward to the error page. Interceptor and view-resolver lists are cached
 * with time-limited references, and readiness is latched in a field once it is reached.
 * setBundleContext must be called before requests arrive, because the readiness checks, model
 * enhancers and resolvers all read the stored context.
 */
package com.belnonex.mvc.gateway.v1_0_0.impl;

import com.belnonex.annotation.base.v1_0_0.lifecycle.BundleContextAware;
import com.belnonex.annotation.base.v1_0_0.registry.BootStateful;
import com.belnonex.annotation.osgi.v1_0_0.service.OsgiService;
import com.belnonex.async.v1_0_0.AsyncChain;
import com.belnonex.async.v1_0_0.AsyncContext;
import com.belnonex.async.v1_0_0.AsyncPromise;
import com.belnonex.base.env.v1_0_0.GlobalEnvironment;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvoker;
import com.belnonex.mvc.api.v1_0_0.control.HttpInvokerInterceptor;
import com.belnonex.mvc.api.v1_0_0.control.PathVariableCollector;
import com.belnonex.mvc.api.v1_0_0.model.ModelAndView;
import com.belnonex.mvc.api.v1_0_0.util.RequestMeta;
import com.belnonex.mvc.api.v1_0_0.util.RequestParser;
import com.belnonex.mvc.api.v1_0_0.view.ModelEnhancer;
import com.belnonex.mvc.api.v1_0_0.view.View;
import com.belnonex.mvc.api.v1_0_0.view.ViewName;
import com.belnonex.mvc.api.v1_0_0.view.ViewResolver;
import com.belnonex.mvc.gateway.v1_0_0.GatewayServlet;
import com.belnonex.mvc.gateway.v1_0_0.activator.Activator;
import com.belnonex.osgi.util.v1_0_0.BundleUtil;
import com.belnonex.osgi.util.v1_0_0.Ordered;
import com.belnonex.timedref.v1_0_0.TimedReference;
import com.belnonex.websocket.api.v1_0_0.RequestMappingRegistry;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessage;
import com.belnonex.websocket.api.v1_0_0.WebsocketMessageInvoker;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleContext;

@OsgiService
public class DefaultGatewayServlet implements GatewayServlet, BundleContextAware{
  
  /**
   * Prints each new instance to standard output, so repeated instantiation by the service
   * framework is visible.
   */
  public DefaultGatewayServlet(){
    System.out.println("CREATED "+this);
  }
  
   @Override
  public void service(WebsocketMessage<?> message) throws Exception{
      // Blocks for up to 20 seconds until the boot-state services are ready, and throws if they
      // are not, so no message reaches an invoker during startup.
      waitForReady(20000);
      RequestMappingRegistry registry = RequestMappingRegistry.getInstance();
      String uri = message.getSession().getUri();
      PathVariableCollector pvc = new PathVariableCollector ();
      // The collector is filled with path variables taken from the session URI during matching,
      // then handed to the execution.
      WebsocketMessageInvoker invoker = registry.getMappedInvoker(uri, pvc);
      if(invoker!=null){
         // Any value other than "true" (case ignored) selects the non-native chain, including the
         // "false" default used when the setting is absent.
         String sNative = GlobalEnvironment.getInstance().get("strato.asyncchain.native", "false");
         if("true".equalsIgnoreCase(sNative)){
            AsyncChain.createNative().execute(new WebsocketExecution(message, invoker, pvc));
         }
         else{
            AsyncChain.create().execute(new WebsocketExecution(message, invoker, pvc));
         }
      }
      else{
         throw new RuntimeException("No websocket invoker found for "+uri);
      }
  }
  @Override
  public boolean websocketReady(String uri){
    waitForReady(20000);
    RequestMappingRegistry registry = RequestMappingRegistry.getInstance();
    PathVariableCollector pvc = new PathVariableCollector ();
    // Only tests whether a mapping exists; the collected path variables are discarded.
    WebsocketMessageInvoker invoker = registry.getMappedInvoker(uri, pvc);
    if(invoker!=null){
       return true;
    }
    return false;
  }
  
  @Override
  public Object forward (HttpServletRequest request, HttpServletResponse response) throws Exception{
      com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry registry = com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry.getInstance();
      String uri = request.getRequestURI();
      String context = request.getContextPath();
      
      // Strips the context path so mappings match application-relative URIs; for example,
      // /app/users/7 with context /app becomes /users/7.
      uri = uri.substring(context.length());
      PathVariableCollector pvc = new PathVariableCollector ();
      
      HttpInvoker invoker = registry.getMappedInvoker(uri, pvc);
      if(invoker==null){
        try {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } catch (IOException e) {
          e.printStackTrace();
        }
        // Commits the 404 response immediately.
        response.flushBuffer();
        return null;
      }
  
      // Runs doService on the calling thread with a null async context and without the readiness
      // wait; ServletExecution.execute returns null, so forward returns null on both paths.
      return new ServletExecution(request, response, this).execute(null);
  }
 
  @Override
  public void service (HttpServletRequest request, HttpServletResponse response) throws Exception {
    waitForReady(20000);
    com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry registry = com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry.getInstance();
    String uri = request.getRequestURI();
    String context = request.getContextPath();
    
    uri = uri.substring(context.length());
    PathVariableCollector pvc = new PathVariableCollector ();
    
    // This lookup only chooses between an immediate 404 and scheduling; doService repeats it
    // because the collector is not passed to ServletExecution.
    HttpInvoker invoker = registry.getMappedInvoker(uri, pvc);
    if(invoker==null){
      try {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
      }
      response.flushBuffer();
      return;
    }

      // Same switch as for websocket messages: only "true", ignoring case, picks the native chain.
      String sNative = GlobalEnvironment.getInstance().get("strato.asyncchain.native", "false");
      if("true".equalsIgnoreCase(sNative)){
        AsyncChain.createNative().execute(new ServletExecution(request, response, this));
      }
      else{
        AsyncChain.create().execute(new ServletExecution(request, response, this));
      }
  }
  
  /**
   * Resolves the invoker again, runs the interceptors, then invokes and attaches render, error and
   * cleanup callbacks to the returned promise; it returns once the callbacks are registered, not
   * when rendering finishes.
   */
  protected void doService (final HttpServletRequest request, final HttpServletResponse response, AsyncContext ctx) throws Exception {
    com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry registry = com.belnonex.mvc.api.v1_0_0.control.RequestMappingRegistry.getInstance();
    String uri = request.getRequestURI ();
    String context = request.getContextPath ();
    
    uri = uri.substring (context.length ());
    final PathVariableCollector pvc = new PathVariableCollector ();
    
    final HttpInvoker invoker = registry.getMappedInvoker (uri, pvc);
    if (invoker == null) {
      try {
        response.sendError (HttpServletResponse.SC_NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace ();
      }
      // Unlike service and forward, this 404 path does not flush the buffer.
      return;
    }

    // A per-request filtered and sorted copy, captured by all three callbacks so the same
    // interceptors see the outcome and the finally step.
    final List<HttpInvokerInterceptor> interceptors = getInterceptors(request, response, pvc, invoker);
    
    ModelAndView mav = new ModelAndView ();
    
    AsyncPromise<ModelAndView> promise = null;
    boolean proceed = true;
    // The && short-circuits: with interceptors A, B, C where B returns false, C's beforeInvocation
    // is skipped, the invoker never runs, and the current model and view are rendered as they are.
    for (HttpInvokerInterceptor interceptor : interceptors) {
      proceed = proceed && interceptor.beforeInvocation (request, response, pvc, mav, invoker);
    }
    
    if(!proceed){
      // Wraps whatever the interceptors put into the model and view, so the render callback below
      // still runs for a vetoed request.
      promise = AsyncPromise.wrap(mav);
    }
    else{
      promise = invoker.invoke (request, response, pvc, ctx, mav);
    }
    promise.whenDone(new AsyncPromise.DoneCallback<ModelAndView>() {

      @Override
      public void callback(ModelAndView mav) throws Exception {
        try{
          //actual render
          Locale locale = Locale.getDefault();
          
          // Rendering uses the JVM default locale, not the request's locale.
          View view = resolveView (mav, locale);
          
          // With no view (null mav, or no view and no view name) nothing is rendered, but the
          // buffer is still flushed.
          if(view!=null){
            Enumeration <String> names = request.getAttributeNames();
            Map <Object, Object> model = mav.getModel();
            // Every request attribute is copied into the model, overwriting model entries that
            // have the same key.
            while(names.hasMoreElements()){
              String name = names.nextElement();
              Object attr = request.getAttribute(name);
              model.put(name, attr);
              
            }
            model = mav.getModel();
            // A null model is replaced by an empty map before enhancers and the view see it.
            if(model==null){
              model = new HashMap<Object, Object>();
            }
            enhanceModel(model);
            
            view.render (request, response, model);
          }
          response.flushBuffer();
        }
        finally{
          // Runs in finally, so interceptors are told of success even if view resolution or
          // rendering throws.
          for (HttpInvokerInterceptor interceptor : interceptors) {
            interceptor.invocationSuccess (request, response, pvc, mav, invoker);
          }
        }
      }
      
    });
    promise.whenException(new AsyncPromise.DoneCallback<Exception>() {
      @Override
      public void callback(Exception t) throws Exception {
        try{
        // Exposes the exception under the standard servlet error attribute for the page at
        // /syserr/500.
        request.setAttribute("javax.servlet.error.exception", t);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        request.getRequestDispatcher("/syserr/500").forward(request, response);
        
        response.flushBuffer();
        
        }
        finally{
          // Runs in finally, so interceptors learn of the failure even if forwarding to the error
          // page throws.
          for (HttpInvokerInterceptor interceptor : interceptors) {
            interceptor.invocationFailed (request, response, pvc, t, invoker);
          }
        }
      }
    });
    promise.whenFinally(new AsyncPromise.DoneCallback<Void>() {
      @Override
      public void callback(Void t) throws Exception {
        
        // Reaches every interceptor that passed canHandle, including those after a vetoing one.
        for (HttpInvokerInterceptor interceptor : interceptors) {
          interceptor.invokeFinally (request, response, pvc, invoker);
        }
      }
    });
  }
    
  /**
   * Parses the request once, keeps only the interceptors whose canHandle accepts this request and
   * invoker, and sorts them ascending by order; removal works on the copy from getAllInterceptors,
   * leaving the cached list untouched.
   */
  private List <HttpInvokerInterceptor> getInterceptors (HttpServletRequest request, HttpServletResponse response, PathVariableCollector pvc, HttpInvoker invoker) {
    RequestMeta meta = RequestParser.parse (request);
    List <HttpInvokerInterceptor> interceptors = getAllInterceptors ();
    Iterator <HttpInvokerInterceptor> iter = interceptors.iterator ();
    while (iter.hasNext ()) {
      HttpInvokerInterceptor interceptor = iter.next ();
      if (!interceptor.canHandle (request, response, pvc, meta, invoker)) {
        iter.remove ();
      }
    }
    Collections.sort (interceptors, Ordered.ASCEND);
    
    return interceptors;
  }
  
  /**
   * Process-wide cache shared by all instances and guarded by the synchronized getter.
   */
  private static TimedReference<List <HttpInvokerInterceptor>> _allInterceptors  = null;
  /**
   * Cache lifetime in milliseconds (60000), so newly registered interceptors are picked up within
   * a minute.
   */
  private static int _allInterceptorsCacheTTL = 60 * 1000;
  
  /**
   * Returns a new ArrayList on each call because callers remove entries. A null lookup is still
   * stored, but the getObject null check forces a fresh lookup next time, and the caller gets an
   * empty list. Uses the activator's context, not the injected one.
   */
  private static synchronized List <HttpInvokerInterceptor> getAllInterceptors () {
    if(_allInterceptors != null && !_allInterceptors.isExpired () && _allInterceptors.getObject () != null) {
      return new ArrayList (_allInterceptors.getObject ());
    }
    
    List <HttpInvokerInterceptor> interceptors = BundleUtil.getServices (Activator.getContext (), HttpInvokerInterceptor.class, null);
    _allInterceptors = new TimedReference (interceptors, _allInterceptorsCacheTTL);
    return interceptors == null ? new ArrayList () : new ArrayList (interceptors);
  }
  
  /**
   * Latches to true once readiness is reached and is never reset; volatile so other request
   * threads see it without locking.
   */
  private volatile boolean systemReady;  
  private void waitForReady(int patience){
    if(systemReady){
      return;
    }
    long startTime = System.currentTimeMillis();
    
    BundleContext bundleContext = bundleContextRef.get();
    List<BootStateful> boots = BundleUtil.getServices(bundleContext, BootStateful.class, null);
    // A null lookup counts as ready; an empty list also passes, because the loop leaves tmpReady
    // true.
    boolean ready = boots==null;
    while(!ready){
      boolean tmpReady = true;
      // Stops at the first boot that is not ready; with three boots where the second is pending,
      // the third is not polled in that round.
      for(BootStateful boot: boots){
        tmpReady = tmpReady && boot.isReady();
        if(!tmpReady){
          break;
        }
      }
      ready = tmpReady;
      
      if(ready){
        break;
      }
      else if(System.currentTimeMillis()-startTime>=patience){
        throw new RuntimeException("Sytem is not ready");
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
        // An interrupt ends the wait without latching readiness, so the next request checks again
        // while this one proceeds.
        return;
      }
    }
    systemReady = ready;
  }
  
  private void enhanceModel(Map <Object, Object> model){
    // Uses the cached service lookup; a null result leaves the model unchanged.
    List <ModelEnhancer> enhancers = BundleUtil.getCachedServices(bundleContextRef.get(), ModelEnhancer.class, null);
    if(enhancers==null){
      return;
    }
    for(ModelEnhancer enhancer : enhancers){
      enhancer.enhance(model);
    }
  }

  
  /**
   * An explicit View on the model wins over a view name; a null mav or view name means there is
   * nothing to render. Otherwise resolvers are tried in ascending order, and finding no view
   * throws.
   */
  private View resolveView(ModelAndView mav, Locale locale){
    if(mav==null){
      return null;
    }
    View view = mav.getView();
    
    if(view!=null){
      return view;
    }
    
    ViewName vn = mav.getViewName();
    
    if(vn==null){
      return null;
    }
    
    List <ViewResolver> resolvers = getResolvers();
    
    String resolverName = vn.getResolver();
    
    if(resolverName==null){
      // no resolver named: the first resolver that yields a view wins
      for(ViewResolver resolver : resolvers){
          view = resolver.resolveView(vn, locale);
          if(view!=null){
            return view;
          }
      }
    }
    else{
      // A named resolver limits the search to resolvers with exactly that name; if several share
      // the name, they are tried in order until one returns a view.
      for(ViewResolver resolver : resolvers){
          if (resolver.getName().equals(resolverName)){
            view = resolver.resolveView(vn, locale);
            if(view!=null){
              return view;
            }
          }
      }
    }
    
    // Reached when no resolver, or no resolver of the given name, produced a view, including when
    // the resolver list is empty.
    throw new RuntimeException("No view found : "+vn);
  }
  
  /**
   * Per-instance cache of the sorted resolver list; its expiry follows the TimedReference default
   * lifetime.
   */
  private TimedReference <List <ViewResolver>> resolversRef;
  
  private List <ViewResolver> getResolvers () {
    if(resolversRef!=null && !resolversRef.isExpired()){
      List <ViewResolver> cached = resolversRef.getObject();
      if(cached!=null){
        // Returns the cached list itself, not a copy, so callers must only read it.
        return cached ;
      }
    }
    List <ViewResolver> resolvers = BundleUtil.getServices(bundleContextRef.get(), ViewResolver.class, null);
    if(resolvers==null){
      // Clears the cache so the next call looks up resolvers again.
      resolversRef = null;
      return Collections.emptyList();
    }
    Collections.sort(resolvers, Ordered.ASCEND);
    resolversRef = new TimedReference(resolvers);
    return resolvers;
  }
  
  /**
   * Held weakly; get() returns null once the context has been collected.
   */
  private WeakReference <BundleContext> bundleContextRef;
  @Override
  public void setBundleContext(WeakReference<BundleContext> context) {
    bundleContextRef = context;
  }

}
