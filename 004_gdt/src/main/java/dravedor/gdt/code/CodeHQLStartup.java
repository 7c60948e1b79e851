/*
 * Starts CodeHQLManager's watching as soon as the workbench runs its early startup.
 */
package dravedor.gdt.code;

import org.eclipse.ui.IStartup;

/**
 * 工作台启动后开始建立代码与HQL的引用索引并监听文件变化（plugin.xml的org.eclipse.ui.startup）
 */
public class CodeHQLStartup implements IStartup {

	@Override
	public void earlyStartup() {
		CodeHQLManager.startWatch();
	}
}
