/*
 * Runs the ERP web app in an embedded Tomcat. start resolves the Dravedor directory and reads the
 * HTTP port from its server.xml. It then deploys the app at /DravedorERP with the launcher's class
 * loader as parent, and maps a static-resource servlet to "/". main adds a shutdown hook that
 * stops and destroys Tomcat, then blocks until the server ends.
 */
package dravedor.erp.framework.web;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 宿主部分：以内嵌Tomcat运行Dravedor目录（系统属性g3.dir，缺省为./dravedor）下的Web应用
 * Project/Server/DravedorERP，端口取自Tomcat/conf/server.xml中HTTP/1.1的Connector。
 * Web应用的web.xml声明的ERPServerContextListener启动ERP服务器。
 */
public class TomcatLauncher {

	public static void main(String[] args) throws Exception {
		Tomcat tomcat = start(new File(System.getProperty("g3.dir", "dravedor")));
		// server.xml关闭了Tomcat的关闭端口：进程结束时（Ctrl-C、SIGTERM）停止Tomcat，Web应用的监听随之调用ERPServer.stop
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				tomcat.stop();
				tomcat.destroy();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		// Blocks the main thread for as long as the Tomcat server runs.
		tomcat.getServer().await();
	}

	/**
	 * 启动Tomcat并部署Web应用，返回运行中的Tomcat。
	 */
	public static Tomcat start(File dravedorDir) throws Exception {
		dravedorDir = dravedorDir.getAbsoluteFile();
		// Written back as an absolute path, so code inside the web app that reads g3.dir gets the
		// same directory whatever the working directory is.
		System.setProperty("g3.dir", dravedorDir.getPath());

		Tomcat tomcat = new Tomcat();
		// Tomcat's working files go under the system temp directory, not into the Dravedor
		// directory.
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "DravedorTomcat").getPath());
		tomcat.setPort(getHttpPort(new File(dravedorDir, "Tomcat/conf/server.xml")));
		tomcat.getConnector().setURIEncoding("UTF-8");
		// 不加Tomcat缺省的web.xml（其JSP Servlet需要Jasper），只加静态资源的缺省Servlet
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context context = tomcat.addWebapp("/DravedorERP",
				new File(dravedorDir, "Project/Server/DravedorERP").getPath());
		// 框架的类在启动器的类路径上，Web应用的类加载器以它为父
		context.setParentClassLoader(TomcatLauncher.class.getClassLoader());
		// 端点由WebMvcManager注册，不扫描类路径上的JAR
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		Tomcat.addServlet(context, "default", new DefaultServlet());
		context.addServletMappingDecoded("/", "default");
		tomcat.start();
		return tomcat;
	}

	static int getHttpPort(File serverXml) throws Exception {
		// The XPath //Connector matches at any depth, and the first Connector whose protocol is
		// exactly HTTP/1.1 wins. Example: port="8080" gives 8080, while a non-numeric port throws
		// NumberFormatException.
		for (Object connector : new SAXReader().read(serverXml).getRootElement().selectNodes("//Connector")) {
			if ("HTTP/1.1".equals(((Element) connector).attributeValue("protocol")))
				return Integer.parseInt(((Element) connector).attributeValue("port"));
		}
		// Startup stops here rather than falling back to a default port.
		throw new IllegalStateException("server.xml中没有HTTP/1.1的Connector：" + serverXml);
	}
}
