/*
 * Registers components on one ServletContext through the servlet dynamic registration API.
 * Class-based overloads instantiate through the no-arg constructor and pass the instance to a
 * private overload, which performs the registration. The short overloads supply no init
 * parameters, a synchronous servlet, no multipart config, and filters matched after existing
 * mappings. Failures are rethrown as ERPException naming the component.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.EnumSet;
import java.util.EventListener;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.websocket.server.ServerContainer;

class ServletContextManagerImpl implements ServletContextManager{

	/**
	 * Set once in the constructor; every registration goes to this context.
	 */
	private ServletContext servletContext;
	
	public ServletContextManagerImpl(ServletContext servletContext){
		this.servletContext = servletContext;
	}
	
	@Override
	public void addServlet(String servletName, Class<? extends Servlet> servletClass,  String[] urlPatterns) {
		
		addServlet(servletName, servletClass,
				null, urlPatterns, false, null);
	}
	
	@Override
	public void addServlet(String servletName, Servlet servlet,  String[] urlPatterns) {
		
		// Passes the given instance straight to the private overload, with no reflection.
		addServlet(servletName, servlet,
				null, urlPatterns, false, null);
	}
	
	@Override
	public void addServlet(String servletName, Class<? extends Servlet> servletClass, Map<String, String> initParameters, String[] urlPatterns, 
			boolean isAsyncSupported, MultipartConfigElement multipartConfig) {
		
		try {
			// Class.newInstance needs an accessible no-arg constructor. Exceptions thrown by the
			// constructor itself are not among the types caught here, so they propagate unwrapped.
			Servlet servlet = servletClass.newInstance();
			addServlet(servletName, servlet, initParameters, urlPatterns, isAsyncSupported, multipartConfig);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("注册Servlet异常：实例构造失败，servletName=%s", servletName),
					e);
		}
	}
	
	private void addServlet(String servletName, Servlet servlet, Map<String, String> initParameters, String[] urlPatterns, 
			boolean isAsyncSupported, MultipartConfigElement multipartConfig) {
		
		try {
			// ServletContext.addServlet returns null when the name is already registered, so a
			// duplicate name fails on the next calls and is reported through the catch below.
			ServletRegistration.Dynamic dynamic = servletContext.addServlet(servletName, servlet);
			if (initParameters != null && !initParameters.isEmpty()) {
				dynamic.setInitParameters(initParameters);
			}
			// addMapping returns patterns already mapped to another servlet instead of throwing,
			// and leaves those patterns unchanged.
			dynamic.addMapping(urlPatterns);
			dynamic.setAsyncSupported(isAsyncSupported);
			if (multipartConfig != null) {
				dynamic.setMultipartConfig(multipartConfig);
			}
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("注册Servlet异常：servletName=%s", servletName),
					e);
		}
	}

	@Override
	public void addFilter(String filterName, Class<? extends Filter> filterClass, String[] urlPatterns) {
		// isMatchAfter true places this filter after filters declared in the deployment
		// descriptor.
		addFilter(filterName, filterClass, null, urlPatterns, true);
	}
	
	@Override
	public void addFilter(String filterName, Filter filter, String[] urlPatterns) {
		
		addFilter(filterName, filter,
				null, urlPatterns, true);
	}
	
	@Override
	public void addFilter(String filterName, Class<? extends Filter> filterClass, Map<String, String> initParameters, String[] urlPatterns, 
			boolean isMatchAfter) {
		
		try {
			Filter filter = filterClass.newInstance();
			addFilter(filterName, filter, initParameters, urlPatterns, isMatchAfter);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("注册Filter异常：实例构造失败，filterName=%s", filterName),
					e);
		}
	}
	
	private void addFilter(String filterName, Filter filter, Map<String, String> initParameters, String[] urlPatterns, 
			boolean isMatchAfter) {
		
		try {
			FilterRegistration.Dynamic dynamic = servletContext.addFilter(filterName, filter);
			if (initParameters != null && !initParameters.isEmpty()) {
				dynamic.setInitParameters(initParameters);
			}
			// Mappings apply only to REQUEST dispatches, so forwards, includes, error and async
			// dispatches pass these filters by.
			dynamic.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST), isMatchAfter, urlPatterns);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("注册Filter异常：filterName=%s", filterName),
					e);
		}
	}

	@Override
	public void addListener(Class<? extends EventListener> listenerClass) {
		try {
			EventListener listener = listenerClass.newInstance();
			
			// The context throws IllegalArgumentException for listener types it does not support,
			// and that exception is not among those caught here.
			servletContext.addListener(listener);
		} catch (InstantiationException | IllegalAccessException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("注册Listener异常：实例构造失败，listenerClass=%s", listenerClass.getName()),
					e);
		}
	}
	
	@Override
	public void addServerEndpoint(Class<?> clazz) {
		try {
			ServerContainer serverContainer = 
					(ServerContainer) servletContext.getAttribute("javax.websocket.server.ServerContainer");
			serverContainer.addEndpoint(clazz);
		} catch (Exception e) {
			throw new ERPException("添加WebSocket端点失败", e);
		}
	}
	
	@Override
	public ServletContext getServletContext() {
		return servletContext;
	}
}
