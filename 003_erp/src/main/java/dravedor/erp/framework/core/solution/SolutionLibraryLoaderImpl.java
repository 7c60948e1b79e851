/*
 * Adds a solution's jars to the class loader that loaded this class, which is cast to Tomcat's
 * WebappClassLoader. The solution's jar directory comes from SolutionLocator; if that directory
 * does not exist, nothing is loaded. Otherwise every jar found recursively under its lib subfolder
 * is added first, and then <solution>.jar from the directory itself is added.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.loader.WebappClassLoader;

public class SolutionLibraryLoaderImpl implements SolutionLibraryLoader {
	private static Logger log = Logger
			.getLogger(SolutionLibraryLoaderImpl.class);

	@Override
	public void loadSolutionJARs(String solution) {
		log.info(String.format("加载%s方案的Jar包", solution));
		File solutionJarsDir = ObjectContainer.getInstance(
				SolutionLocator.class).getSolutionLibDir(solution);
		if (!solutionJarsDir.exists()) {
			log.info(String.format("%s目录不存在，无法加载%s方案的Jar包",
					solutionJarsDir.getAbsolutePath(), solution));
			return;
		}
		addSolutionDependencyJars(solutionJarsDir, solution);
		addSolutionJar(solutionJarsDir, solution);
	}

	private void addSolutionDependencyJars(File solutionJarsDir,
			String solution) {
		try {
			log.info(String.format("加载%s方案的依赖的Jar包", solution));
			// File treats the child "/lib" as the "lib" subfolder of solutionJarsDir.
			File solutionLibDir = new File(solutionJarsDir, "/lib");
			List<File> jars = new ArrayList<File>();
			addJars(solutionLibDir, jars);
			if (jars.size() > 0) {
				// The cast throws ClassCastException when this class was loaded by any other kind
				// of loader.
				WebappClassLoader loader = (WebappClassLoader) this.getClass()
						.getClassLoader();
				for (File jar : jars) {
					loader.addRepository(jar.toURI().toURL().toString());
				}
			}
			// The count covers only the lib folder; the solution's own jar is added next and is
			// not counted.
			log.info(String.format("%s方案共加载了%s个依赖的Jar包", solution, jars.size()));
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案依赖的JAR包失败！", solution), e);
		}
	}

	private void addSolutionJar(File solutionJarsDir, String solution) {
		try {
			String solutionJar = solution + ".jar";
			log.info(String.format("加载%s方案的Jar包%s", solution, solutionJar));
			File solutionJarFile = new File(solutionJarsDir, solutionJar);

			WebappClassLoader loader = (WebappClassLoader) this.getClass()
					.getClassLoader();
			// The jar is added by URL without checking that <solution>.jar exists.
			loader.addRepository(solutionJarFile.toURI().toURL().toString());
		} catch (MalformedURLException e) {
			throw new ERPException(String.format("加载%s方案的JAR包失败！", solution), e);
		}
	}

	private void addJars(File file, List<File> jars) {
		// A hidden file or folder is skipped together with everything beneath it.
		if (file == null || file.isHidden()) {
			return;
		}
		if (file.isFile()) {
			// The suffix check ignores case, so "Util.JAR" is collected.
			if (file.getName().toLowerCase().endsWith(".jar")) {
				jars.add(file);
			}
		} else if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				addJars(child, jars);
			}
		}
	}
}
