package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Reads solutions from the app layer root. A solution is either a directory
 * <name>/{Application.xml, model, binary} (Source) or a <name>.app package of the same layout
 * (Package), which is unpacked to the temp directory first. Application.xml has the format that
 * the designer's SolutionDefinerV1Impl writes.
 */
public class SolutionResolverImpl implements SolutionResolver {
	private static Logger log = Logger.getLogger(SolutionResolverImpl.class);

	@Override
	public List<SolutionDefinition> resolveSolutions(String solutionsPath) throws IOException {
		log.info(String.format("开始解析方案，方案的根目录为：%s", solutionsPath));
		File solutionsDir = new File(solutionsPath);
		if (!solutionsDir.exists() || !solutionsDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("指定的路径并不是一个合法的方案定义根目录：%s", solutionsPath));
		}
		File[] files = solutionsDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isFile()) {
					return isSolutionFile(file);
				} else if (file.isDirectory()) {
					return isSolutionDir(file);
				}
				return false;
			}
		});
		List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
		if (files == null) {
			return solutions;
		}
		log.info(String.format("遍历解析目录中的方案，共找到%s个方案包或方案文件夹", files.length));
		for (File file : files) {
			log.info(String.format("开始解析方案：%s", file.getName()));
			SolutionDefinition solution;
			// A solution that fails to resolve is logged and skipped, as for extensions.
			try {
				solution = resolveSolution(file);
			} catch (Exception e) {
				log.warn(String.format("方案解析错误：%s", file.getName()), e);
				continue;
			}
			SolutionDefinition existedSolution = null;
			for (SolutionDefinition definition : solutions) {
				if (definition.getSolutionName().equals(solution.getSolutionName())) {
					existedSolution = definition;
				}
			}
			if (existedSolution == null) {
				solutions.add(solution);
			} else if (existedSolution.getDeploymentMode() != solution.getDeploymentMode()) {
				// A package and a source directory of one solution: the package wins, as in
				// SolutionLocator.getSolutionFile.
				log.warn(String.format("系统中存在两个名称为%s的方案，将以Package部署模式的方案优先！", solution.getSolutionName()));
				if (solution.getDeploymentMode() == SolutionDeploymentMode.Package) {
					solutions.set(solutions.indexOf(existedSolution), solution);
				}
			} else {
				throw new ERPException(ERPExceptionType.WARN, String.format("系统中存在两个%s部署模式的%s方案！",
						solution.getDeploymentMode(), solution.getSolutionName()));
			}
		}
		return solutions;
	}

	@Override
	public SolutionDefinition resolveSolution(File solutionDir) throws IOException {
		if (solutionDir.isFile() && isSolutionFile(solutionDir)) {
			return resolveSolutionPackage(solutionDir);
		} else if (solutionDir.isDirectory() && isSolutionDir(solutionDir)) {
			return resolveSolutionDir(solutionDir, SolutionDeploymentMode.Source);
		}
		throw new ERPException(String.format("%s并不是符合规范的方案包或方案目录！", solutionDir.getName()));
	}

	/**
	 * A source solution directory holds Application.xml, model and binary.
	 */
	@Override
	public boolean isSolutionDir(File dir) {
		return dir.isDirectory()
				&& new File(dir, SolutionConstants.SOLUTION_CONFIG_FILE).isFile()
				&& new File(dir, SolutionConstants.SOLUTION_MODEL_DIR_NAME).isDirectory()
				&& new File(dir, SolutionConstants.SOLUTION_BINARY_DIR_NAME).isDirectory();
	}

	@Override
	public boolean isSolutionFile(File file) {
		return file.isFile() && file.getName().endsWith(SolutionConstants.SOLUTION_PACKAGE_SUFFIX);
	}

	/**
	 * Unpacks <name>.app to <temp>/unpacksolutions/<name>, clearing an earlier unpack, and resolves
	 * that directory as a Package solution.
	 */
	private SolutionDefinition resolveSolutionPackage(File solutionFile) throws IOException {
		return resolveSolutionDir(unpackToTempDirectory(solutionFile, "unpacksolutions"), SolutionDeploymentMode.Package);
	}

	/**
	 * Unpacks a package file to <temp>/<unpackDirName>/<base name of the file>, clearing an earlier
	 * unpack, and returns that directory. The solution plugin resolver unpacks its packages with it
	 * too.
	 */
	public static File unpackToTempDirectory(File packageFile, String unpackDirName) throws IOException {
		File tempDir = new File(FileUtils.getTempDirectory(),
				String.format("/%s/%s", unpackDirName, FilenameUtils.getBaseName(packageFile.getName())));
		if (tempDir.isDirectory()) {
			FileUtils.deleteDirectory(tempDir);
		}
		tempDir.mkdirs();
		ZipUtil.unZipFiles(packageFile.getAbsolutePath(), tempDir.getAbsolutePath());
		return tempDir;
	}

	private SolutionDefinition resolveSolutionDir(File solutionDir, SolutionDeploymentMode deploymentMode)
			throws IOException {
		File modelDir = new File(solutionDir, SolutionConstants.SOLUTION_MODEL_DIR_NAME);
		File binaryDir = new File(solutionDir, SolutionConstants.SOLUTION_BINARY_DIR_NAME);
		if (!modelDir.isDirectory() || !binaryDir.isDirectory()) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案目录结构错误：%s", solutionDir.getAbsolutePath()));
		}
		modelDir = unpackGotModel(modelDir, solutionDir, "方案");

		File solutionConfigFile = new File(solutionDir, SolutionConstants.SOLUTION_CONFIG_FILE);
		Element root = readDefinitionRoot(solutionConfigFile, "方案");
		// The solution is keyed by name, extensions refer to it by id, and the loader instantiates
		// solutionClass, so these three must be present.
		if (!"solution".equals(root.getName()) || StringUtils.isBlank(root.elementText("id"))
				|| StringUtils.isBlank(root.elementText("name"))
				|| StringUtils.isBlank(root.elementText("solutionClass"))) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("方案的定义不合法：%s", solutionConfigFile.getAbsolutePath()));
		}

		SolutionDefinition solution = new SolutionDefinition();
		solution.setSolutionId(root.elementTextTrim("id"));
		solution.setSolutionName(root.elementTextTrim("name"));
		solution.setSolutionDescription(root.elementText("desc"));
		solution.setSolutionVersion(root.elementTextTrim("version"));
		solution.setFrameworkVersion(root.elementTextTrim("frameworkVersion"));
		solution.setSolutionClass(root.elementTextTrim("solutionClass"));
		Element layerDependencies = root.element("layerDependencies");
		if (layerDependencies != null) {
			for (Element layerDependencyElement : (List<Element>) layerDependencies.elements("layerDependency")) {
				SolutionLayerDependency layerDependency = new SolutionLayerDependency();
				layerDependency.setLayerName(layerDependencyElement.elementTextTrim("layer"));
				layerDependency.setLayerVersion(layerDependencyElement.elementTextTrim("version"));
				solution.getLayerDependencies().add(layerDependency);
			}
		}
		Element gotDependencies = root.element("gotDependencies");
		if (gotDependencies != null) {
			for (Element gotDependencyElement : (List<Element>) gotDependencies.elements("gotDependency")) {
				SolutionGOTDependency gotDependency = new SolutionGOTDependency();
				gotDependency.setLayer(gotDependencyElement.elementTextTrim("layer"));
				gotDependency.setGOTType(EntityType.valueOf(gotDependencyElement.elementTextTrim("got-type")));
				gotDependency.setGOTId(gotDependencyElement.elementTextTrim("got-id"));
				gotDependency.setGOTName(gotDependencyElement.elementTextTrim("got-name"));
				solution.getGOTDependencies().add(gotDependency);
			}
		}
		solution.setSolutionDir(solutionDir);
		solution.setSolutionModelDir(modelDir);
		solution.setSolutionBianryDir(binaryDir);
		solution.setSolutionDeploymentMode(deploymentMode);
		return solution;
	}

	/**
	 * A packed model (model/<name>.got, as the serializers write it) is unpacked to a new temp
	 * directory, which is returned as the model directory; without one the model directory itself
	 * is returned; more than one .got file is an error. definitionKind names the owner in the
	 * message ("方案", "方案插件"); the solution plugin resolver uses it too.
	 */
	public static File unpackGotModel(File modelDir, File definitionDir, String definitionKind) throws IOException {
		File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(SolutionConstants.GOT_PACKAGE_SUFFIX);
			}
		});
		if (gotPackageFiles == null || gotPackageFiles.length == 0) {
			return modelDir;
		}
		if (gotPackageFiles.length != 1) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s目录结构错误，模型目录下存在多个%s文件：%s",
					definitionKind, SolutionConstants.GOT_PACKAGE_SUFFIX, definitionDir.getAbsolutePath()));
		}
		File unpackGotModelDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID().toString());
		unpackGotModelDir.mkdirs();
		ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(), unpackGotModelDir.getAbsolutePath());
		return unpackGotModelDir;
	}

	/**
	 * Reads a definition file (Application.xml, ApplicationPlugin.xml) without loading external
	 * entities or DTDs and returns its root element; a parse error names definitionKind and the
	 * file. The solution plugin resolver uses it too.
	 */
	public static Element readDefinitionRoot(File definitionFile, String definitionKind) {
		try {
			SAXReader reader = new SAXReader(false);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = reader.read(definitionFile);
			return doc.getRootElement();
		} catch (DocumentException | org.xml.sax.SAXException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("解析%s定义文件时出现错误：%s", definitionKind, definitionFile.getAbsolutePath()), e);
		}
	}
}
