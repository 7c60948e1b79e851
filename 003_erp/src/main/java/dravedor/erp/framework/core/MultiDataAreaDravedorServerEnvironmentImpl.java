/*
 * Changes only how the server role is decided; all directory handling comes from
 * DravedorServerEnvironmentImpl.
 */
package dravedor.erp.framework.core;

import java.io.File;

/**
 * 多账套服务器的环境信息。
 */
public class MultiDataAreaDravedorServerEnvironmentImpl extends DravedorServerEnvironmentImpl {

	public MultiDataAreaDravedorServerEnvironmentImpl() {
		super();
	}

	/**
	 * @param dravedorDir
	 *            Dravedor目录
	 */
	public MultiDataAreaDravedorServerEnvironmentImpl(File dravedorDir) {
		super(dravedorDir);
	}

	/**
	 * Config.xml中配置了domain-configuration时为域服务器，否则为独立服务器。
	 */
	@Override
	public Role getRole() {
		// Only whether the section exists matters; its contents are not read.
		if (getConfiguration().getSection("domain-configuration") != null)
			return Role.Domain;
		return Role.Standalone;
	}

}
