/*
 * Contract for packing a named solution plugin into a package file under a target directory.
 */
package dravedor.designer.core.plugin;

import java.io.File;

/**
 * 方案插件序列化器，把源码形式部署的方案插件打包为&lt;方案插件名称&gt;.plugin
 */
public interface SolutionPluginSerializer {

	public void packSolutionPlugin(String solutionPluginName, File targetPath);
}
