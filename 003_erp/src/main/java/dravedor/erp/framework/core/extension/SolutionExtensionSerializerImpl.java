/*
 * Packs a named solution extension into a single .app.ext archive. packSolutionExtension creates a
 * scratch directory under the temp directory. It fills the directory's "model" folder with a .got
 * zip of the extension's model directory and its "binary" folder through the container's
 * SolutionExtensionSourcePacker. It then zips the whole scratch directory into BakProject under
 * the Dravedor directory. The steps must run in this order, because the last one archives whatever
 * the first two left behind, and the scratch directory is deleted in a finally block on success
 * and on failure.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SolutionExtensionSerializerImpl implements
		SolutionExtensionSerializer {
	private static Logger log = Logger
			.getLogger(SolutionExtensionSerializerImpl.class);

	@Override
	public void packSolutionExtension(String solutionName) {
		log.info(String.format("开始将方案扩展包%s序列化为私有协议的二进制包", solutionName));
		log.info("检查方案扩展包的合法性及一致性");
		// The random UUID suffix gives each call its own scratch directory, so repeated or
		// concurrent packs of the same solution never mix their intermediate files.
		File targetPath = new File(FileUtils.getTempDirectory(),
				"SolutionExtensionPack" + UUID.randomUUID().toString());
		targetPath.mkdirs();
		try {
			packGOTResource(solutionName, new File(targetPath, "model"));
			packJavaResource(solutionName, new File(targetPath, "binary"));
			packSolutionExtensionPackage(solutionName, targetPath);
		} finally {
			// A failed delete is only logged, so a cleanup problem neither turns a finished pack
			// into a failure nor replaces the exception that a failed step is already throwing.
			try {
				FileUtils.deleteDirectory(targetPath);
			} catch (IOException e) {
				log.info(String.format("删除方案扩展包打包中间过程资源目录异常：%s",
						targetPath.getAbsolutePath()), e);
			}
		}
	}

	/**
	 * Zips the extension's model directory into <targetPath>/<solutionName>.got. A missing or
	 * non-directory model location throws a WARN ERPException, which stops the pack before
	 * anything is written outside the scratch directory.
	 */
	private void packGOTResource(String solutionName, File targetPath) {
		log.info(String.format("开始打包%s方案扩展包的GOT资源", solutionName));
		File solutionExtensionPath = ObjectContainer
				.getInstance(SolutionExtensionLocator.class)
				.getSolutionExtensionModelDir(solutionName);
		if (solutionExtensionPath.exists() && solutionExtensionPath.isDirectory()) {
			File gotPack = new File(targetPath, solutionName + ".got");
			// Only the scratch root exists at this point, so the "model" folder has to be created
			// before the zip file can be written into it.
			gotPack.getParentFile().mkdirs();

			try {
				// The direct children of the model directory are passed in, not the directory
				// itself.
				ZipUtil.zipFiles(gotPack, "", solutionExtensionPath.listFiles());
				log.info(String.format("成功打包方案扩展包的GOT资源，got包位于：%s",
						gotPack.getAbsoluteFile()));
			} catch (IOException e) {
				throw new ERPException("将方案扩展包导出为GOT包时出现错误！", e);
			}
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定位置不存在方案扩展包的模型及资源文件：%s",
							solutionExtensionPath.getAbsolutePath()));
		}
	}

	/**
	 * The binary part is delegated to whatever SolutionExtensionSourcePacker the container holds;
	 * this class only passes the name and the "binary" folder.
	 */
	private void packJavaResource(String solutionName, File targetPath) {
		log.info(String.format("开始打包%s方案扩展包的Java资源", solutionName));
		SolutionExtensionSourcePacker solutionExtensionSourcePacker = ObjectContainer
				.getInstance(SolutionExtensionSourcePacker.class);
		solutionExtensionSourcePacker.packSolutionExtensionSource(solutionName,
				targetPath);
		log.info(String.format("成功打包方案扩展包的Java资源，jar包位于：%s",
				targetPath.getAbsoluteFile()));
	}

	/**
	 * Writes <DravedorDir>/BakProject/<solutionName>.app.ext.
	 */
	private void packSolutionExtensionPackage(String solutionName,
			File targetPath) {
		try {
			log.info(String.format("开始打包%s方案扩展包的ext包资源", solutionName));
			File solutionExtensionPack = new File(new File(ObjectContainer
					.getInstance(DravedorEnvironment.class).getDravedorDir(),
					"BakProject"), solutionName + ".app.ext");
			// An existing archive is never overwritten. For example, packing "sales" a second time
			// fails until BakProject/sales.app.ext is removed, and the caller's finally block
			// still deletes the scratch directory.
			if (solutionExtensionPack.exists()) {
				throw new ERPException(String.format("扩展包文件已存在：%s",
						solutionExtensionPack.getAbsolutePath()));
			} else if (!solutionExtensionPack.getParentFile().exists()) {
				solutionExtensionPack.getParentFile().mkdirs();
			}
			// targetPath is the scratch root here, so the archive holds the "model" and "binary"
			// folders that the earlier steps produced.
			ZipUtil.zipFiles(solutionExtensionPack, "", targetPath.listFiles());
			log.info(String.format("成功打包方案扩展包的ext包资源，ext包位于：%s",
					solutionExtensionPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException(String.format(
					"打包方案扩展包%s的整体部署包时出现错误：", solutionName), e);
		}
	}
}
