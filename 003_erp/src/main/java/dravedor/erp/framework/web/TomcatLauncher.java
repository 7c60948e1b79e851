package dravedor.erp.framework.web;

import java.io.File;

import org.apache.catalina.Context;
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
		File dravedorDir = new File(System.getProperty("g3.dir", "dravedor")).getAbsoluteFile();
		System.setProperty("g3.dir", dravedorDir.getPath());

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(System.getProperty("java.io.tmpdir"), "DravedorTomcat").getPath());
		tomcat.setPort(getHttpPort(new File(dravedorDir, "Tomcat/conf/server.xml")));
		tomcat.getConnector().setURIEncoding("UTF-8");
		Context context = tomcat.addWebapp("/DravedorERP",
				new File(dravedorDir, "Project/Server/DravedorERP").getPath());
		// 框架的类在类路径上，端点由WebMvcManager注册，不扫描类路径上的JAR
		((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
		tomcat.start();
		tomcat.getServer().await();
	}

	static int getHttpPort(File serverXml) throws Exception {
		for (Object connector : new SAXReader().read(serverXml).getRootElement().selectNodes("//Connector")) {
			if ("HTTP/1.1".equals(((Element) connector).attributeValue("protocol")))
				return Integer.parseInt(((Element) connector).attributeValue("port"));
		}
		throw new IllegalStateException("server.xml中没有HTTP/1.1的Connector：" + serverXml);
	}
}
