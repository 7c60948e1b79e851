/*
 * A stateless static helper that turns one classpath template and a variable map into its rendered
 * text in a single call.
 */
package dravedor.gdt.util;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;

/**
 * Velocity模板工具；Velocity由插件启动时（JavaPluginContextListener）以类路径资源加载器初始化
 */
public final class VelocityUtils {

	private VelocityUtils() {
	}

	/**
	 * 以上下文中的变量合并类路径上的模板（UTF-8），返回生成的文本
	 * 
	 * @param templatePath 模板在类路径上的路径，如/dravedor/gdt/util/FormDataSourceField.vm
	 */
	public static String generateForClasspath(String templatePath, Map<String, Object> context) {
		StringWriter writer = new StringWriter();
		// If the template path cannot be found, getTemplate throws, so no text is returned.
		Velocity.getTemplate(templatePath, "UTF-8").merge(new VelocityContext(context), writer);
		return writer.toString();
	}
}
