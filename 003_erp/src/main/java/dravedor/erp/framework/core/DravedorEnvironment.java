package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.Configuration;

import java.io.File;

/**
 * 环境信息：Dravedor目录结构、Config.xml配置信息及服务器角色。
 */
public interface DravedorEnvironment {

	/**
	 * 服务器角色。
	 */
	enum Role {
		/** 独立的ERP服务器 */
		Standalone,
		/** DravedorOS服务器 */
		DravedorOS,
		/** 接入DravedorOS的域服务器 */
		Domain
	}

	/** Dravedor根目录 */
	File getDravedorDir();

	/** 容器DravedorERP目录 */
	File getContainerDir();

	/** 项目基准目录（WEB-INF） */
	File getBaseDir();

	/** Resource目录 */
	File getResourceDir();

	/** Lib目录 */
	File getLibDir();

	/** 临时目录 */
	File getTmpDir();

	/** Config.xml配置信息 */
	Configuration getConfiguration();

	/** 服务器角色 */
	Role getRole();
}
