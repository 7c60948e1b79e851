package dravedor.gdt.ant;

/**
 * 打包类型，决定AbstractPackLayer使用的Ant构建文件(/ant/build_&lt;类型&gt;.xml)。
 */
public enum PackType {
	/** 底座层 .lyr */
	Pedestal,
	/** 解决方案扩展 .app.ext */
	Ext,
	/** 方案插件 .plugin */
	Plg,
	/** 解决方案 .app */
	APP
}
