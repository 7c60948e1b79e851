package dravedor.erp.framework.core;

/**
 * 层常量。
 * <p>Gongqi平台中有关层的常量。
 */
public final class LayerConstants
{
	/**
	 * 系统层名称
	 */
	public static final String SYSTEM_LAYER = "sys";
	
	/**
	 * 对象层名称
	 */
	public static final String OBJECT_LAYER = "obj";
	
	/**
	 * 内部层名称
	 */
	public static final String INY_LAYER = "iny";
	
	/**
	 * 企业层名称
	 */
	public static final String ENT_LAYER = "ent";
	
	/**
	 * ART层名称
	 */
	public static final String ART_LAYER = "art";
	
	/**
	 * 方案层名称
	 */
	public static final String SOLUTION_LAYER = "app";
	
	/**
	 * 方案扩展层名称
	 */
	public static final String SOLUTION_EXTENSION_LAYER = "ext";
	
	/**
	 * 方案层级别
	 */
	public static final int SOLUTION_LAYER_LEVEL = 5;
	
	/**
	 * 方案扩展层级别
	 */
	public static final int SOLUTION_EXTENSION_LAYER_LEVEL = 6;
	
	/**
	 * 最高层级别
	 */
	public static final int MAX_LAYER_LEVEL = 9;
	
	/**
	 * 层名称正则表达式：由三个小写英文字符构成
	 */
	public static final String LAYER_NAME_REGEX = "^[a-z]{3}$";
	
	/**
	 * 层模型目录名称
	 */
	public static final String LAYER_MODEL_DIR_NAME = "model";
	
	/**
	 * 层二进制目录名称
	 */
	public static final String LAYER_BINARY_DIR_NAME = "binary";
	
	/**
	 * 无更低层标记
	 */
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";
	
	/**
	 * GOT包后缀
	 */
	public static final String GOT_PACKAGE_SUFFIX = ".got";
	
	/**
	 * 层包后缀
	 */
	public static final String LAYER_PACKAGE_SUFFIX = ".lyr";
	
	/**
	 * 层配置文件
	 */
	public static final String LAYER_CONFIG_FILE = "Layer.xml";
	
	/**
	 * 层Java文件
	 */
	public static final String LAYER_JAVA_FILE = "Layer.java";
	
	/**
	 * 层类全名称格式（占位符%s为层名称）
	 */
	public static final String LAYER_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.core.Layer";
	
	/**
	 * Layer层调试帮助类名称格式（占位符%s为层名称）
	 */
	public static final String Layer_DEBUGGER_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.core.SysDebugHelper";
	
	/**
	 * Dravedor ERP平台标准层的Java类包名前缀
	 */
	public static final String DRAVEDOR_STANDARD_LAYER_JAVA_PACKAGE_PREFIX = "dravedor.erp.layers.";
}
