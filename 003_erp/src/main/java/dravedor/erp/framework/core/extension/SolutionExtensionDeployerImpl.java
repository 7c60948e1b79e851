/*
 * Unpacks solution extension packages into one folder per extension. deploySolutionExtensions
 * lists the extensions root, keeps the files the registered SolutionExtensionResolver accepts, and
 * unzips each one under the given target directory. deploySolutionExtension unzips a single
 * package into the extensions root itself. SolutionExtensionLocator must be registered in
 * ObjectContainer for both methods, and SolutionExtensionResolver as well for the bulk method.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

/**
 * Deploys <name>.app.ext packages by unpacking them into a folder named after the extension, so
 * ext/crm.app.ext becomes ext/crm/{model,binary}.
 */
public class SolutionExtensionDeployerImpl implements SolutionExtensionDeployer {
	private static Logger log = Logger.getLogger(SolutionExtensionDeployerImpl.class);

	/**
	 * Unpacks every package of the extensions root into targetDir/<name>.
	 */
	@Override
	public void deploySolutionExtensions(String targetDir) {
		File[] packages = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot()
				.listFiles(new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Which files count as packages is decided entirely by the resolver.
						return ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionFile(file);
					}
				});
		// listFiles yields null when the root is missing or unreadable, and then nothing is
		// deployed.
		if (packages != null) {
			for (File solutionExtensionPackage : packages) {
				deploy(solutionExtensionPackage, new File(targetDir));
			}
		}
	}

	/**
	 * Unpacks the package into the extensions root.
	 */
	@Override
	public void deploySolutionExtension(File solutionExtensionPackage) {
		deploy(solutionExtensionPackage,
				ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionsRoot());
	}

	private void deploy(File solutionExtensionPackage, File targetDir) {
		// The name is everything before the last .app.ext, so crm.app.ext gives crm. A file name
		// without .app.ext makes lastIndexOf return -1, and substring then throws.
		String solutionExtensionName = solutionExtensionPackage.getName().substring(0,
				solutionExtensionPackage.getName().lastIndexOf(".app.ext"));
		File solutionExtensionDir = new File(targetDir, solutionExtensionName);
		log.info(String.format("部署方案扩展包%s到%s", solutionExtensionPackage.getAbsolutePath(),
				solutionExtensionDir.getAbsolutePath()));
		// The folder is created but not emptied, so files from an earlier deployment that the new
		// package lacks stay in place.
		solutionExtensionDir.mkdirs();
		try {
			// Only an IOException is wrapped, and its message carries the package file name.
			ZipUtil.unZipFiles(solutionExtensionPackage.getAbsolutePath(), solutionExtensionDir.getAbsolutePath());
		} catch (IOException e) {
			throw new ERPException(String.format("部署方案扩展包%s时出现错误！", solutionExtensionPackage.getName()), e);
		}
	}
}
