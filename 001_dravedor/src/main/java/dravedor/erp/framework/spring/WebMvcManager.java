/*
 * Sets up the server's web entry points and closes the Spring context at shutdown. initialize puts
 * a ServiceController into the ObjectContainer, maps the request filter over every path, adds the
 * service, upload and Spring MVC servlets, and adds two WebSocket endpoints. The Spring context is
 * kept in a static field so that destroy can close it. The nested configuration supplies the
 * interceptor and exception resolver. The nested filter sets and clears per-thread request state
 * around each HTTP request.
 */
package dravedor.erp.framework.spring;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.LayerManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServletContextManager;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.core.WebSocketModel;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.io.FileUpLoad;
import dravedor.erp.framework.web.ServiceController;
import dravedor.erp.framework.web.ServiceControllerImpl;
import dravedor.erp.framework.web.ServiceControllerServlet;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册Web入口：绑定HTTP上下文的过滤器、服务调用Servlet（/service）、文件上传Servlet（/upload）、
 * Spring MVC（/web/*，层中dravedor.erp.layers包下的控制器）及WebSocket端点。
 */
public final class WebMvcManager {

	private static Logger log = Logger.getLogger(WebMvcManager.class);

	/**
	 * Null before initialize and after destroy; otherwise it holds the context that destroy
	 * closes.
	 */
	private static AnnotationConfigWebApplicationContext webApplicationContext;

	public static void initialize() {
		// Registered before any servlet is added, so the instance is already in the container when
		// requests reach those servlets.
		ObjectContainer.registerInstance(ServiceController.class, new ServiceControllerImpl());
		ServletContextManager servletContextManager = ObjectContainer.getInstance(ServletContextManager.class);
		servletContextManager.addFilter("HttpContextFilter", new HttpContextFilter(), new String[] { "/*" });
		servletContextManager.addServlet("ServiceController", ServiceControllerServlet.class, new String[] { "/service" });
		servletContextManager.addServlet("FileUpLoad", FileUpLoad.class, new String[] { "/upload" });

		webApplicationContext = new AnnotationConfigWebApplicationContext();
		// The context loads classes with the current layer's class loader, so the component scan
		// of dravedor.erp.layers can see that layer's controller classes.
		webApplicationContext.setClassLoader(ObjectContainer.getInstance(ClassLoaderManager.class)
				.getLayerClassLoader(ObjectContainer.getInstance(LayerManager.class).getCurrentLayer().getLayerName()));
		webApplicationContext.register(WebMvcConfiguration.class);
		// The context is not refreshed here. DispatcherServlet refreshes the context it was given
		// when the servlet initializes, and that refresh reads WebMvcConfiguration.
		servletContextManager.addServlet("DispatcherServlet", new DispatcherServlet(webApplicationContext),
				new String[] { "/web/*" });

		servletContextManager.addServerEndpoint(WebSocketModel.class);
		servletContextManager.addServerEndpoint(DispatcherWebSocket.class);
		log.info("Web入口注册完成");
	}

	public static void destroy() {
		// The null check makes a second destroy, or a destroy without initialize, do nothing.
		// Clearing the field lets a later initialize build a new context.
		if (webApplicationContext != null) {
			webApplicationContext.close();
			webApplicationContext = null;
		}
	}

	/**
	 * Spring MVC：层中的控制器，登录校验拦截器及异常处理。
	 */
	@Configuration
	@EnableWebMvc
	@ComponentScan("dravedor.erp.layers")
	public static class WebMvcConfiguration implements WebMvcConfigurer {
		@Override
		public void addInterceptors(InterceptorRegistry registry) {
			registry.addInterceptor(new WebAuthorizeInterceptor());
		}

		@Override
		public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
			// Adding a resolver here stops Spring MVC from installing its default exception
			// resolvers, so WebExceptionResolver is the only one.
			resolvers.add(new WebExceptionResolver());
		}
	}

	/**
	 * 请求以UTF-8编码，处理期间把请求绑定为当前线程的HttpContext，结束后清除线程上的状态
	 * （线程变量、HttpContext及上下文类加载器）。
	 */
	static class HttpContextFilter implements Filter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
				throws IOException, ServletException {
			// Captured before the chain runs, so finally can restore it even if code further down
			// changes the context class loader.
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			// The encoding only takes effect if set before anything reads parameters or the body,
			// which is why it comes first.
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");
			HttpContext.bind((HttpServletRequest) request, (HttpServletResponse) response);
			try {
				chain.doFilter(request, response);
			} finally {
				// Runs on success and on exceptions alike. Container threads are reused, so
				// without this the next request on the thread would see this request's
				// HttpContext, thread locals and class loader.
				HttpContext.unbind();
				ThreadLocalManager.clear();
				Thread.currentThread().setContextClassLoader(contextClassLoader);
			}
		}
	}
}
