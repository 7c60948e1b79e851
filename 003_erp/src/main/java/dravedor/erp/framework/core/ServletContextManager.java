/*
 * Declares programmatic registration of servlets, filters, listeners and WebSocket endpoints on
 * one ServletContext. Short overloads take a name, a class or instance, and URL patterns. Fuller
 * ones also take init parameters and async, multipart or match-order settings.
 */
package dravedor.erp.framework.core;

import java.util.EventListener;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

public interface ServletContextManager {	
	void addServlet(String servletName, Class<? extends Servlet> servletClass,  String[] urlPatterns);
	
	void addServlet(String servletName, Servlet servlet,  String[] urlPatterns);
	
	void addServlet(String servletName, Class<? extends Servlet> servletClass, Map<String, String> initParameters, String[] urlPatterns, 
			boolean isAsyncSupported, MultipartConfigElement multipartConfig);
	
	void addFilter(String filterName, Class<? extends Filter> filterClass, String[] urlPatterns);
	
	void addFilter(String filterName, Filter filter, String[] urlPatterns);
	
	/**
	 * isMatchAfter chooses whether this filter mapping is matched after or before mappings already
	 * declared for the context.
	 */
	void addFilter(String filterName, Class<? extends Filter> filterClass, Map<String, String> initParameters, String[] urlPatterns, boolean isMatchAfter);
	
	void addListener(Class<? extends EventListener> listenerClass);

	void addServerEndpoint(Class<?> clazz);
	
	ServletContext getServletContext();
}
