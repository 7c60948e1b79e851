/*
 * Turns the contents of an extensions root directory into SolutionExtensionDefinition objects. An
 * entry qualifies if it is a ".app.ext" archive or a directory with the expected binary/model
 * layout. Archives are unzipped into a temporary folder and marked Package, while directories are
 * read in place and marked Source. Both paths end in resolveSolutionExtensionDir, which may unpack
 * a single ".got" model archive and then parses Extension.xml with dom4j to fill the definition.
 * When two entries share a solution id, the Package one is kept, and two entries of the same mode
 * abort the whole scan.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolutionExtensionResolverImpl implements SolutionExtensionResolver {
	private static Logger log = Logger.getLogger(SolutionExtensionResolverImpl.class);

	@Override
	public List<SolutionExtensionDefinition> resolveSolutionExtensions(String solutionExtensionsPath)
			throws IOException {
		log.info(String.format("开始解析方案扩展包，方案扩展包的根目录为：%s", solutionExtensionsPath));

		List<SolutionExtensionDefinition> solutionExtensions = new ArrayList<SolutionExtensionDefinition>();
		File solutionExtensionsDir = new File(solutionExtensionsPath);

		// A missing path or a plain file throws a WARN ERPException instead of returning an empty
		// list.
		if (solutionExtensionsDir.exists() && solutionExtensionsDir.isDirectory()) {

			// The filter applies the same tests as resolveSolutionExtension, so only qualifying
			// archives and directories are counted and resolved.
			File[] files = solutionExtensionsDir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					if (file.isFile()) {
						return isExtensionFile(file);
					} else if (file.isDirectory()) {
						return isExtensionDir(file);
					} else {
						return false;
					}
				}

			});
			log.info(String.format("遍历解析目录中的扩展包，共找到%s个扩展包或扩展文件夹", files.length));

			for (File file : files) {
				log.info(String.format("开始解析方案扩展包：%s", file.getName()));
				SolutionExtensionDefinition solutionExtension;
				// A single bad entry is logged and skipped, so one broken extension does not stop
				// the others from loading.
				try {
					solutionExtension = resolveSolutionExtension(file);
				} catch (Exception e) {
					log.warn(String.format("扩展解析错误：%s", file.getName()), e);
					continue;
				}
				SolutionExtensionDefinition existedSolutionExtension = tryGetSolutionExtensionInList(solutionExtensions,
						solutionExtension.getSolutionDefinition().getSolutionId());
				if (existedSolutionExtension == null) {
					// New definitions are inserted at the front, so the returned list runs in
					// reverse of the order listFiles produced.
					solutionExtensions.add(0, solutionExtension);
				} else {
					// Precedence by mode: an earlier Source entry is replaced by a later Package,
					// and a later Source is dropped when a Package is already kept. Two entries of
					// the same mode throw outside the per-entry try, which aborts the whole scan.
					// For example, directory A (Source, id X) followed by A.app.ext (Package, id
					// X) leaves only the Package definition.
					log.warn(
							String.format("系统中存在两个Id为%s方案扩展包，将以Package部署模式的方案扩展包优先！",
									solutionExtension.getSolutionDefinition().getSolutionId()));
					if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source
							&& solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
						removeSolutionExtensionInList(solutionExtensions,
								solutionExtension.getSolutionDefinition().getSolutionId());
						solutionExtensions.add(0, solutionExtension);
					} else if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package
							&& solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
						// the already registered package takes precedence
					} else if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package
							&& solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Package) {
						throw new ERPException(ERPExceptionType.WARN,
								String.format("系统中存在两个Package部署模式的%s方案扩展包！",
										solutionExtension.getSolutionDefinition().getSolutionId()));
					} else if (existedSolutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source
							&& solutionExtension.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
						throw new ERPException(ERPExceptionType.WARN,
								String.format("系统中存在两个源代码部署模式的%s方案扩展包！",
										solutionExtension.getSolutionDefinition().getSolutionId()));
					}
				}
			}

		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定的路径并不是一个合法的方案扩展包定义根目录：%s", solutionExtensionsPath));
		}

		return solutionExtensions;
	}

	@Override
	public SolutionExtensionDefinition resolveSolutionExtension(File solutionExtensionPath) throws IOException {

		SolutionExtensionDefinition solutionExtension = null;
		// The type tests are repeated here because this public method can be handed any file, not
		// only ones that passed the listing filter.
		if (solutionExtensionPath.isFile() && isExtensionFile(solutionExtensionPath)) {
			solutionExtension = resolveSolutionExtensionPackage(solutionExtensionPath.getAbsolutePath());
			// The deployment mode is set here after parsing; resolveSolutionExtensionDir itself
			// never sets it.
			solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Package);
		} else if (solutionExtensionPath.isDirectory() && isExtensionDir(solutionExtensionPath)) {
			solutionExtension = resolveSolutionExtensionDir(solutionExtensionPath);
			solutionExtension.setDeploymentMode(SolutionExtensionDeploymentMode.Source);
		} else {
			throw new ERPException(
					String.format("%s并不是符合方案扩展包规范的got包！", solutionExtensionPath.getName()));
		}

		return solutionExtension;
	}

	/**
	 * Returns true only for a directory holding binary/classes, binary/lib, model/got and
	 * model/resource subdirectories plus a model/Extension.xml file. Any missing piece gives
	 * false.
	 */
	@Override
	public boolean isExtensionDir(File file) {

		if (!file.exists()) {
			return false;
		}
		if (file.isDirectory()) {
			File binaryDir = new File(file, "binary");
			if (binaryDir.isDirectory() && binaryDir.exists()) {
				File binary_classes_Dir = new File(binaryDir, "classes");
				if (binary_classes_Dir.isDirectory() && binary_classes_Dir.exists()) {
					File binary_lib_Dir = new File(binaryDir, "lib");
					if (binary_lib_Dir.isDirectory() && binary_lib_Dir.exists()) {
						File modelDir = new File(file, "model");
						if (modelDir.isDirectory() && modelDir.exists()) {
							File model_got_Dir = new File(modelDir, "got");
							if (model_got_Dir.isDirectory() && model_got_Dir.exists()) {
								File model_resources_Dir = new File(modelDir, "resource");
								if (model_resources_Dir.isDirectory() && model_resources_Dir.exists()) {
									File solutionConfigFile = new File(modelDir, "Extension.xml");
									if (solutionConfigFile.isFile() && solutionConfigFile.exists()) {

										return true;
									} else {
										return false;

									}
								} else {
									return false;
								}
							} else {
								return false;
							}
						} else {
							return false;
						}
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}

		} else {
			return false;
		}
	}

	@Override
	public boolean isExtensionFile(File file) {
		if (!file.exists()) {
			return false;
		}
		// Only the name suffix is checked; whether the archive really holds an extension is found
		// out when it is unzipped and parsed.
		if (file.isFile() && file.getName().endsWith(".app.ext")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the first definition whose solution id equals the given one, or null when none
	 * matches.
	 */
	private SolutionExtensionDefinition tryGetSolutionExtensionInList(
			List<SolutionExtensionDefinition> solutionExtensions, String solutionId) {
		for (SolutionExtensionDefinition solutionExtension : solutionExtensions) {
			if (solutionExtension.getSolutionDefinition().getSolutionId().equals(solutionId)) {
				return solutionExtension;
			}
		}
		return null;
	}

	private void removeSolutionExtensionInList(List<SolutionExtensionDefinition> solutionExtensions,
			String solutionId) {
		// Walks backwards so that removing index i does not shift the entries still to be visited.
		// Every match is removed, not just the first.
		for (int i = solutionExtensions.size() - 1; i >= 0; i--) {
			if (solutionExtensions.get(i).getSolutionDefinition().getSolutionId().equals(solutionId)) {
				solutionExtensions.remove(i);
			}
		}
	}

	private SolutionExtensionDefinition resolveSolutionExtensionPackage(String solutionExtensionPath)
			throws IOException {
		File solutionExtensionFile = new File(solutionExtensionPath);
		File tmpDir = FileUtils.getTempDirectory();

		// The folder is named after the archive with only its last extension stripped. For
		// example, "sales.app.ext" unpacks into unpackextensions/sales.app under the temp
		// directory.
		File solutionExtensionTempDir = new File(tmpDir,
				String.format("/unpackextensions/%s", FilenameUtils.getBaseName(solutionExtensionFile.getName())));
		// Leftovers from an earlier unpack are removed first (a stale directory recursively, a
		// plain file by delete), so the unzip starts from an empty folder.
		if (solutionExtensionTempDir.isDirectory()) {
			try {
				FileUtils.deleteDirectory(solutionExtensionTempDir);
			} catch (IOException e) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("删除临时目录失败：%s", solutionExtensionTempDir.getAbsolutePath()), e);
			}
		} else {
			solutionExtensionTempDir.delete();
		}
		solutionExtensionTempDir.mkdirs();

		ZipUtil.unZipFiles(solutionExtensionPath, solutionExtensionTempDir.getAbsolutePath());

		// The returned definition points at the temp folder, not at the archive, for its
		// extension, model and binary directories.
		SolutionExtensionDefinition solutionExtension = resolveSolutionExtensionDir(solutionExtensionTempDir);

		return solutionExtension;
	}

	private SolutionExtensionDefinition resolveSolutionExtensionDir(File solutionExtensionDir) {
		File modelDir = new File(solutionExtensionDir, "model");
		// Only model and binary are required here, a looser check than isExtensionDir. An unpacked
		// archive goes through this check alone.
		if (!modelDir.isDirectory() || !modelDir.exists()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("扩展目录结构错误：%s", solutionExtensionDir.getAbsolutePath()));
		}
		File binaryDir = new File(solutionExtensionDir, "binary");
		if (!binaryDir.isDirectory() || !binaryDir.exists()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("扩展目录结构错误：%s", solutionExtensionDir.getAbsolutePath()));
		}

		try {
			File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {

				@Override
				public boolean accept(File file) {
					if (file.isFile() && file.getName().endsWith(".got")) {
						return true;
					}
					return false;
				}
			});
			// With exactly one ".got" file in model, it is unzipped into a fresh UUID-named temp
			// folder, and Extension.xml is then read from there instead of from model. With none,
			// model is used as is. With two or more, an ERROR ERPException is thrown that the
			// IOException catch does not wrap.
			if (gotPackageFiles != null && gotPackageFiles.length != 0) {
				if (gotPackageFiles.length != 1) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("扩展目录结构错误，层模型目录下存在多个%s文件：%s", ".got", solutionExtensionDir.getAbsolutePath()));
				}
				File unpackExtensionGotModelDir = new File(FileUtils.getTempDirectory(),
						UUID.randomUUID().toString());
				unpackExtensionGotModelDir.mkdirs();

				ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackExtensionGotModelDir.getAbsolutePath());

				modelDir = unpackExtensionGotModelDir;
			}
		} catch (IOException e) {
			throw new ERPException("解析扩展时出现错误", e);
		}

		Reader reader = null;
		try {
			File solutionExtensionConfigFile = new File(modelDir, "Extension.xml");
			reader = new InputStreamReader(new FileInputStream(solutionExtensionConfigFile), "UTF-8");
			// A BOM decodes to U+FEFF. When it is present, the reader stays just past it and the
			// parser never sees it.
			int bom = reader.read();

			// skip a leading BOM; otherwise reopen so the first character is not lost
			if (bom != 0xfeff && bom != 0xfffe) {
				reader.close();
				reader = new InputStreamReader(new FileInputStream(solutionExtensionConfigFile), "UTF-8");
			}
			// The parser is non-validating, and external general entities, parameter entities and
			// external DTD loading are turned off, so parsing reads only Extension.xml itself.
			SAXReader builder = new SAXReader(false);
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = builder.read(reader);
			Element root = doc.getRootElement();
			String rootName = root.getName();
			// The root element must be named solutionExtension. solutionName,
			// solutionExtensionClass, version and frameworkVersion are then read as child element
			// texts.
			if (!"solutionExtension".equals(rootName)) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("方案的定义不合法：%s", solutionExtensionConfigFile.getAbsolutePath()));
			}

			String solutionName = root.elementText("solutionName");
			String solutionExtensionClass = root.elementText("solutionExtensionClass");

			SolutionExtensionDefinition solutionExtension = new SolutionExtensionDefinition();
			// The named solution must already be registered with SolutionDefinitionManager, so
			// solutions have to be resolved before their extensions.
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class)
					.getSolution(solutionName);
			if (solutionDefinition == null) {
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("解析扩展包时，在系统中找不到其依赖的方案：%s", solutionName));
			}

			solutionExtension.setSolutionDefinition(solutionDefinition);
			solutionExtension.setSolutionExtensionClass(solutionExtensionClass);
			solutionExtension.setExtensionVersion(root.elementText("version"));
			solutionExtension.setFrameworkVersion(root.elementText("frameworkVersion"));
			solutionExtension.setSolutionExtensionDir(solutionExtensionDir.getAbsolutePath());
			// When a ".got" archive was unpacked, the model directory recorded here is the UUID
			// temp folder rather than the extension's own model folder.
			solutionExtension.setExtensionModelDir(modelDir.getAbsolutePath());
			solutionExtension.setExtensionBinaryDir(binaryDir.getAbsolutePath());
			return solutionExtension;
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("解析方案扩展包时出现错误：%s", solutionExtensionDir.getAbsolutePath()), e);
		} finally {
			// The reader is closed on every path. A close failure is only logged, so it does not
			// replace the result or the original error.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					log.warn(String.format("关闭文件失败：%s", solutionExtensionDir.getAbsolutePath()), e);
				}
			}
		}
	}

}
