/*
 * Builds a deployable ".app" package from a solution that is deployed as source. packSolution
 * first rejects unknown solutions and solutions not in Source mode. It then creates a unique
 * temporary directory and runs three steps in order: packGOTResource zips the solution's model
 * directory into "model/<name>.got", packJavaResource has the SolutionSourcePacker write into
 * "binary", and packSolutionPackage zips both into "<targetPath>/<name>.app". The final zip
 * contains whatever the earlier steps wrote. The finally block removes the temporary directory
 * whether packing succeeded or failed.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class SolutionSerializerImpl implements SolutionSerializer {

	/**
	 * Static logger shared by every instance; each packing step logs when it starts and when it
	 * succeeds.
	 */
	private static Logger log = Logger.getLogger(SolutionSerializerImpl.class);

	@Override
	public void packSolution(String solutionName, File targetPath) {
		log.info(String.format("开始将方案%s序列化为私有协议的二进制包", solutionName));
		// 检查方案的合法性及一致性
		log.info("检查方案的合法性及一致性");
		SolutionDefinitionManager definitionManager = (SolutionDefinitionManager) ObjectContainer
				.getInstance(SolutionDefinitionManager.class);
		// Checking existence before getSolution turns an unknown name into an ERROR-type
		// ERPException before any file is touched.
		if (!definitionManager.solutionExists(solutionName)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("打包错误：方案%s不存在", solutionName));
		}
		SolutionDefinition solutionDefinition = definitionManager.getSolution(solutionName);
		// Only Source deployment can be packed, because the model and source files must be present
		// on disk.
		if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("打包错误：方案%s不是源码方式部署", solutionName));
		}
		// The random UUID suffix gives each call its own "SolutionPack<uuid>" directory under the
		// temp directory, so concurrent packs never share intermediate files.
		File tmpDir = new File(FileUtils.getTempDirectory(), "SolutionPack".concat(UUID.randomUUID().toString()));
		tmpDir.mkdirs();

		try {
			// 将GOT资源序列化为二进制（got资源包）
			packGOTResource(solutionName, new File(tmpDir, "model"));
			// 将Java资源打包为Jar包
			packJavaResource(solutionName, new File(tmpDir, "binary"));
			// 生成整体部署包（app包）
			packSolutionPackage(solutionName, tmpDir, targetPath);
		} finally {
			// The nested try keeps an IOException during cleanup from replacing an exception
			// thrown by a packing step; cleanup failure is only logged as a warning.
			try {
				FileUtils.deleteDirectory(tmpDir);
			} catch (IOException e) {
				log.warn(String.format("删除方案打包中间过程资源目录异常：%s", tmpDir.getAbsolutePath()), e);
			}
		}
	}

	/**
	 * 打包方案的GOT资源
	 */
	private void packGOTResource(String solutionName, File targetPath) {
		log.info(String.format("开始打包%s方案的GOT资源", solutionName));
		SolutionLocator solutionLocator = (SolutionLocator) ObjectContainer.getInstance(SolutionLocator.class);
		File solutionModelPath = solutionLocator.getSolutionModelDir(solutionName);
		// The model path must exist and be a directory; otherwise a WARN-type exception aborts the
		// pack before the Java step runs.
		if (!solutionModelPath.exists() || !solutionModelPath.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定位置不存在方案的模型及资源文件：%s", solutionModelPath.getAbsolutePath()));
		}
		// For solution "mrp" this gives "<tmpDir>/model/mrp.got".
		File gotPack = new File(targetPath, String.format("%s%s", solutionName, ".got"));
		// This creates the "model" subfolder inside the temporary directory, which does not exist
		// until here.
		gotPack.getParentFile().mkdirs();
		try {
			// The children of the model directory are passed to the zip, not the directory itself.
			ZipUtil.zipFiles(gotPack, "", solutionModelPath.listFiles());
			log.info(String.format("成功打包方案的GOT资源，got包位于：%s", gotPack.getAbsoluteFile()));
		} catch (IOException e) {
			// The IOException is wrapped so callers only handle ERPException.
			throw new ERPException("将方案导出为GOT包时出现错误！", e);
		}
	}

	/**
	 * The source packer's output goes into the "binary" subfolder, so it ends up inside the .app
	 * archive.
	 */
	private void packJavaResource(String solutionName, File targetPath) {
		log.info(String.format("开始打包%s方案的Java资源", solutionName));
		SolutionSourcePacker solutionSourcePacker = (SolutionSourcePacker) ObjectContainer
				.getInstance(SolutionSourcePacker.class);
		solutionSourcePacker.packSolutionSource(solutionName, targetPath);
		log.info(String.format("成功打包方案的Java资源，jar包位于：%s", targetPath.getAbsoluteFile()));
	}

	/**
	 * 生成整体部署包（app包）
	 */
	private void packSolutionPackage(String solutionName, File tmpDir, File targetPath) {
		try {
			log.info(String.format("开始打包%s方案的sln包资源", solutionName));
			// For solution "mrp" the package is "<targetPath>/mrp.app".
			File solutionPack = new File(targetPath, solutionName + ".app");
			// An existing package is never overwritten. This ERPException is not an IOException,
			// so it leaves the method untouched by the catch below.
			if (solutionPack.exists()) {
				throw new ERPException(String.format("方案包文件已存在：%s", solutionPack.getAbsolutePath()));
			}
			if (!solutionPack.getParentFile().exists()) {
				solutionPack.getParentFile().mkdirs();
			}
			// Zips the children of the temporary directory, which are the "model" and "binary"
			// folders written by the earlier steps.
			ZipUtil.zipFiles(solutionPack, "", tmpDir.listFiles());
			log.info(String.format("成功打包方案的sln包资源，sln包位于：%s", solutionPack.getAbsoluteFile()));
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("打包方案%s的整体部署包时出现错误：", solutionName), e);
		}
	}

	/**
	 * Calls packGOTResource and the source packer directly with a fixed solution name and output
	 * folder. It skips the existence check, the deployment-mode check and the temporary directory
	 * that packSolution uses.
	 */
	public static void main(String[] args) {
		SolutionSerializerImpl solutionSerializer = new SolutionSerializerImpl();
		solutionSerializer.packGOTResource("xproject.erp.solutions.mrp", new File("D:\\Example\\Work\\Test"));
		SolutionSourcePackerImpl sourcePacker = new SolutionSourcePackerImpl();
		sourcePacker.packSolutionSource("xproject.erp.solutions.mrp", new File("D:\\Example\\Work\\Test"));
	}
}
