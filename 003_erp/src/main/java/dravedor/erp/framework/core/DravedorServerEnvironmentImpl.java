/*
 * Finds the platform root directory, either from the g3.dir system property or from the working
 * directory, and builds the WEB-INF, container, resource, lib and tmp directories from it once, in
 * the constructor. The getters then return these fixed files. The Configuration is built from
 * config/Config.xml under WEB-INF on the first getConfiguration call and reused after that.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.StringHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 获取环境信息。
 */
abstract class DravedorServerEnvironmentImpl implements DravedorEnvironment {

    private static Logger log = Logger.getLogger(DravedorServerEnvironmentImpl.class);

	// Gongqi目录
	private File dravedorDir;

	// 服务器基准目录
	private File containerDir;

	// webroot基准目录
	private File baseDir;

	// Resource目录
	private File resourceDir;

	// Lib目录
	private File libDir;

	// 临时目录
	private File tmpDir;

	// 配置文件信息
	private Configuration configuration;

	/**
	 * 构造函数
	 */
	public DravedorServerEnvironmentImpl() {
		File dravedorDir;
		// g3.dir wins only when it is non-blank and names an existing directory; any other value
		// falls back to user.dir.
		String g3Dir = System.getProperty("g3.dir");
		if (StringHelper.isNotBlank(g3Dir)
				&& Files.exists(Paths.get(g3Dir))
				&& Files.isDirectory(Paths.get(g3Dir))) {
			dravedorDir = new File(g3Dir);
		} else {
			File file = new File(System.getProperty("user.dir"));
			String dirName = file.getName();
			// A working directory named Tomcat means the root is its parent; any other name means
			// the root is two levels up, so user.dir /g/x/bin gives root /g.
			if (dirName.equals("Tomcat"))
				dravedorDir = file.getParentFile();
			else
				dravedorDir = file.getParentFile().getParentFile();
		}

		initialize(dravedorDir);
	}

	/**
	 * 构造函数。
	 * 
	 * @param dravedorDir
	 *            Gongqi目录
	 */
	public DravedorServerEnvironmentImpl(File dravedorDir) {
		initialize(dravedorDir);
	}

	/**
	 * 根据Gongqi主目录，构造出所有其他常用系统目录
	 * 
	 * @param dravedorDir
	 *            Gongqi主目录
	 */
	private void initialize(File dravedorDir) {
		log.info("Gongqi根路径为：" + dravedorDir.getAbsolutePath());
		this.dravedorDir = dravedorDir;

		// All derived paths hang off WEB-INF and its parent, so root /g gives baseDir
		// /g/Project/Server/DravedorERP/WEB-INF and containerDir /g/Project/Server/DravedorERP.
		baseDir = new File(dravedorDir, "Project/Server/DravedorERP/WEB-INF");
		log.info("项目的基准路径为：" + baseDir.getAbsolutePath());

		containerDir = new File(dravedorDir, "Project/Server/DravedorERP");
		log.info("容器GongqiERP的基准路径为：" + containerDir.getAbsolutePath());

		// resource and tmp sit beside WEB-INF inside DravedorERP, while lib sits one level higher.
		// For root /g that gives /g/Project/Server/DravedorERP/resource and /g/Project/Server/lib.
		resourceDir = new File(baseDir.getParentFile(), "resource");
		libDir = new File(baseDir.getParentFile().getParentFile(), "lib");

		tmpDir = new File(baseDir.getParentFile(), "tmp");
	}

	@Override
	public File getDravedorDir() {
		return dravedorDir;
	}

    @Override
    public File getContainerDir() {
        return containerDir;
    }

	@Override
	public File getBaseDir() {
		return baseDir;
	}

	@Override
	public File getResourceDir() {
		return resourceDir;
	}

	@Override
	public File getLibDir() {
		return libDir;
	}

	@Override
	public File getTmpDir() {
		return tmpDir;
	}

	@Override
	public Configuration getConfiguration() {
		// The configuration is cached only after a successful build, so a missing Config.xml
		// throws the WARN ERPException again on every call.
		if (configuration == null) {
			File configFile = new File(baseDir, "config/Config.xml");
			if (!configFile.exists())
				throw new ERPException(ERPExceptionType.WARN, "Config.xml配置文件不存在！");
			// The parsing is delegated to whatever ConfigurationFactory the ObjectContainer
			// supplies.
			configuration = ObjectContainer.getInstance(
					ConfigurationFactory.class).buildConfiguration(configFile);
		}
		return configuration;
	}

}
