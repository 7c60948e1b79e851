/*
 * Packs a layer through an Ant Project. initBuildModel must run first; subclasses then set
 * properties and call exeBuild. Subclass hooks supply the updated layer description, the
 * lower-layer jars and the resources. The helpers fill lib.dir either by unpacking already packed
 * layers or by compiling source layers into jars with the system Java compiler. Build and compile
 * failures both surface as AntBuildFailException carrying the captured output.
 */
package dravedor.gdt.ant;

import dravedor.erp.framework.tools.ZipUtil;
import dravedor.gdt.ProjectConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.DemuxOutputStream;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * 打包一层的公共流程：把该打包类型的Ant构建文件(/ant/build_&lt;PackType&gt;.xml)放入临时目录并加载，由子类设置构建属性后执行。
 * exeBuild先更新层信息文件(新版本号写入被打包的描述文件)，再把下层的jar收集到lib.dir、把源码目录的资源补进
 * classes.dir，最后执行构建文件的默认目标；构建失败抛出携带日志的AntBuildFailException。
 */
public abstract class AbstractPackLayer {

	protected String layerName;

	protected String layerVersion;

	/**
	 * Created by initBuildModel; setPropertyValue and exeBuild both need it.
	 */
	private Project project;

	private File buildFile;

	private File tempDir;

	/**
	 * 执行打包，返回生成的包文件
	 */
	public abstract File pack() throws Exception;

	/**
	 * 用新版本号重新定义本层(更新其xml描述文件)
	 */
	protected abstract void updateLayerInfoFile();

	/**
	 * 把编译本层所需的下层jar放入libDir
	 */
	protected abstract void addLowerLayerLib(File libDir) throws Exception;

	/**
	 * 把源码目录中的非java文件补充到编译输出目录
	 */
	protected abstract void completionClassesDir(File buildClasses);

	protected void initBuildModel(PackType packType) throws Exception {
		// A random UUID folder under Temp keeps repeated or concurrent packs from sharing files.
		tempDir = new File(ProjectConstants.getBasePath(), "Temp/" + UUID.randomUUID().toString());
		tempDir.mkdirs();
		buildFile = new File(tempDir, "build_" + packType.name() + ".xml");
		String resource = "/ant/build_" + packType.name() + ".xml";
		// The build file is a classpath resource, so it is copied out to a real file that
		// ProjectHelper can parse; a missing resource stops packing here.
		try (InputStream in = AbstractPackLayer.class.getResourceAsStream(resource)) {
			if (in == null)
				throw new IllegalStateException("缺少打包构建文件" + resource);
			FileUtils.copyInputStreamToFile(in, buildFile);
		}
		project = new Project();
		// ant.file is set before init and configureProject, so the build file can refer to its own
		// location as it would under the Ant command line.
		project.setUserProperty("ant.file", buildFile.getAbsolutePath());
		project.init();
		ProjectHelper.configureProject(project, buildFile);
	}

	/**
	 * 本次打包的临时目录(构建文件、lib.dir、classes.dir)，打包后由调用方删除
	 */
	public File getTempDir() {
		return tempDir;
	}

	protected void setPropertyValue(String name, String value) {
		project.setUserProperty(name, value);
	}

	protected void exeBuild() throws Exception {
		// The layer description is updated before anything is built, so the package carries the
		// new version.
		updateLayerInfoFile();
		File libDir = new File(tempDir, "lib");
		File classesDir = new File(tempDir, "classes");
		libDir.mkdirs();
		classesDir.mkdirs();
		// Everything Ant logs goes into this in-memory buffer, whose text becomes the message of
		// AntBuildFailException on failure.
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try (PrintStream out = new PrintStream(log, true, "UTF-8")) {
			// The hooks run before the properties are set, so lib.dir and classes.dir are already
			// filled when the default target starts.
			addLowerLayerLib(libDir);
			completionClassesDir(classesDir);
			setPropertyValue("lib.dir", libDir.getAbsolutePath());
			setPropertyValue("classes.dir", classesDir.getAbsolutePath());
			DefaultLogger logger = new DefaultLogger();
			logger.setOutputPrintStream(out);
			logger.setErrorPrintStream(out);
			logger.setMessageOutputLevel(Project.MSG_INFO);
			project.addBuildListener(logger);
			// 同Ant命令行：任务(如javac的编译错误)写到System.out/err的内容也记入构建日志
			PrintStream systemOut = System.out;
			PrintStream systemErr = System.err;
			// DemuxOutputStream routes printed text into the project's logging, as output or (with
			// true) as error, so it reaches the buffer.
			System.setOut(new PrintStream(new DemuxOutputStream(project, false), true));
			System.setErr(new PrintStream(new DemuxOutputStream(project, true), true));
			try {
				project.fireBuildStarted();
				project.executeTarget(project.getDefaultTarget());
				project.fireBuildFinished(null);
			} catch (BuildException e) {
				project.fireBuildFinished(e);
				throw new AntBuildFailException(new String(log.toByteArray(), StandardCharsets.UTF_8), e);
			} finally {
				// Restoring the streams and removing the logger in finally keeps later builds and
				// the rest of the process from writing into this buffer, whatever the outcome.
				System.setOut(systemOut);
				System.setErr(systemErr);
				project.removeBuildListener(logger);
			}
		}
	}

	/**
	 * 解压已打包的层(.lyr/.app/.plugin)，把其中所有jar拷入libDir
	 */
	protected void unzipLayerAndCopyToLibDir(File layerFile, File libDir) throws Exception {
		// The layer is unpacked into its own folder under tempDir, which is deleted afterwards
		// whether or not the copying succeeds.
		File unzipDir = new File(tempDir, UUID.randomUUID().toString());
		try {
			ZipUtil.unZipFiles(layerFile.getAbsolutePath(), unzipDir.getAbsolutePath());
			// Jars are found at any depth but copied flat into libDir.
			for (File jar : FileUtils.listFiles(unzipDir, new String[] { "jar" }, true))
				FileUtils.copyFileToDirectory(jar, libDir);
		} finally {
			FileUtils.deleteQuietly(unzipDir);
		}
	}

	/**
	 * 编译源码部署的底座层，jar及其binary/lib下的第三方jar放入libDir
	 */
	protected void compileJarAndAddToLib(String layer, File libDir) throws Exception {
		// For layer sys this compiles Project/Server/LayerProject/layer_sys, adds jars from
		// WEB-INF/layers/sys/binary/lib and writes libDir/layer_sys.jar.
		compileAndJar(new File(ProjectConstants.getBasePath(), "Project/Server/LayerProject/layer_" + layer),
				new File(ProjectConstants.getBasePath(),
						"Project/Server/DravedorERP/WEB-INF/layers/" + layer + "/binary/lib"),
				new File(libDir, "layer_" + layer + ".jar"), libDir);
	}

	protected void compileAppJarAndAndToLib(String solutionName, File libDir) throws Exception {
		compileAndJar(new File(ProjectConstants.getBasePath(), "Project/Server/LayerProject/app_" + solutionName),
				new File(ProjectConstants.getBasePath(),
						"Project/Server/DravedorERP/WEB-INF/layers/app/" + solutionName + "/binary/lib"),
				new File(libDir, "app_" + solutionName + ".jar"), libDir);
	}

	/**
	 * The binary lib lives under layers/plg/<solution>/<plugin>, while the source folder and the
	 * jar name use only the plugin name.
	 */
	protected void compilePlgJarAndAndToLib(String solutionName, String pluginName, File libDir) throws Exception {
		compileAndJar(new File(ProjectConstants.getBasePath(), "Project/Server/LayerProject/plg_" + pluginName),
				new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/layers/plg/"
						+ solutionName + "/" + pluginName + "/binary/lib"),
				new File(libDir, "plg_" + pluginName + ".jar"), libDir);
	}

	/**
	 * 先拷入binaryLib的jar，再以libDir中已有的jar及服务端WEB-INF/lib为类路径编译sourceDir下的java文件，打成jarFile
	 */
	private void compileAndJar(File sourceDir, File binaryLib, File jarFile, File libDir) throws Exception {
		if (binaryLib.isDirectory())
			for (File jar : FileUtils.listFiles(binaryLib, new String[] { "jar" }, false))
				FileUtils.copyFileToDirectory(jar, libDir);
		// The classpath is every jar now in libDir, including jars compiled by earlier calls, so
		// lower layers must be compiled before the layers that use them.
		Collection<File> jars = new ArrayList<>(FileUtils.listFiles(libDir, new String[] { "jar" }, true));
		File serverLib = new File(ProjectConstants.getBasePath(), "Project/Server/DravedorERP/WEB-INF/lib");
		if (serverLib.isDirectory())
			jars.addAll(FileUtils.listFiles(serverLib, new String[] { "jar" }, false));
		// Class files go to a unique folder so the jar holds only this source tree's classes; the
		// folder is removed in finally.
		File classesDir = new File(tempDir, UUID.randomUUID().toString());
		classesDir.mkdirs();
		try {
			List<String> args = new ArrayList<>();
			args.add("-encoding");
			args.add("UTF-8");
			args.add("-nowarn");
			args.add("-d");
			args.add(classesDir.getAbsolutePath());
			if (!jars.isEmpty()) {
				StringBuilder cp = new StringBuilder();
				for (File jar : jars)
					cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(jar.getAbsolutePath());
				args.add("-cp");
				args.add(cp.toString());
			}
			for (File java : FileUtils.listFiles(sourceDir, new String[] { "java" }, true))
				args.add(java.getAbsolutePath());
			JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
			ByteArrayOutputStream err = new ByteArrayOutputStream();
			// A non-zero javac status turns the collected diagnostics into an
			// AntBuildFailException, the same type used for Ant build failures.
			if (compiler.run(null, err, err, args.toArray(new String[0])) != 0)
				throw new AntBuildFailException(new String(err.toByteArray(), StandardCharsets.UTF_8),
						new RuntimeException("编译" + sourceDir.getName() + "失败"));
			try (JarOutputStream jar = new JarOutputStream(FileUtils.openOutputStream(jarFile))) {
				for (File file : FileUtils.listFiles(classesDir, null, true)) {
					// relativize gives a slash-separated path, so
					// <classesDir>/dravedor/erp/A.class becomes the entry dravedor/erp/A.class.
					String name = classesDir.toURI().relativize(file.toURI()).getPath();
					jar.putNextEntry(new JarEntry(name));
					FileUtils.copyFile(file, jar);
					jar.closeEntry();
				}
			}
		} finally {
			FileUtils.deleteQuietly(classesDir);
		}
	}
}
