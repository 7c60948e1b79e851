/*
 * Derives every location of a solution extension from two roots. Deployed extensions sit under the
 * "ext" folder of LayerLocator's layers root. The server and client source projects sit under the
 * Dravedor folder from DravedorEnvironment. Most methods only append fixed segments to another
 * method's result: classes and lib go under binary, and got and resource go under model. Only
 * getSolutionExtensionFile looks at the disk. It asks SolutionExtensionResolver to confirm each
 * candidate and prefers a ".app.ext" package over a same-named folder.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

/**
 * 方案扩展包文件定位
 */
public class SolutionExtensionLocatorImpl implements SolutionExtensionLocator {

	/**
	 * 方案扩展存储目录
	 * 
	 * @return
	 */
	@Override
	public File getSolutionExtensionsRoot() {
		// The LayerLocator is fetched from the container on every call; nothing is cached here.
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "ext");
	}

	/**
	 * 返回方案扩展包的Zip文件，如果不存在，返回null
	 * 
	 * @param solutionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionFile(String solutionName) {
		/* 首先查看zip文件 */
		File solutionExtensionPackageFile = new File(getSolutionExtensionsRoot(), solutionName + ".app.ext");
		// The package wins. For "com.demo" it first tries ext/com.demo.app.ext. Only when that
		// file is missing or rejected does it fall back to the folder ext/com.demo.
		if (solutionExtensionPackageFile.exists() && solutionExtensionPackageFile.isFile()
				&& ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionFile(solutionExtensionPackageFile)) {
			return solutionExtensionPackageFile;
		}

		/* 再检查方案源码目录 */
		File solutionExtensionSourceDir = new File(getSolutionExtensionsRoot(), solutionName);
		// The folder counts only if SolutionExtensionResolver accepts it as an extension folder.
		if (solutionExtensionSourceDir.exists() && solutionExtensionSourceDir.isDirectory()
				&& ObjectContainer.getInstance(SolutionExtensionResolver.class).isExtensionDir(solutionExtensionSourceDir)) {
			return solutionExtensionSourceDir;
		}

		// Null means neither a valid package nor a valid folder exists, so callers must check for
		// it.
		return null;
	}

	/**
	 * 返回方案扩展的MODEL根目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionModelDir(String solutionExtensionName) {
		// Joined with "/", e.g. "com.demo" gives <layers root>/ext/com.demo/model. java.io.File
		// normalizes the forward slash on Windows as well.
		return new File(getSolutionExtensionsRoot(), solutionExtensionName + "/" + "model");
	}

	/**
	 * 返回方案扩展的二进制根目录，其中包括classes目录和lib目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionBinaryDir(String solutionExtensionName) {
		return new File(getSolutionExtensionsRoot(), solutionExtensionName + "/" + "binary");
	}

	/**
	 * 获取方案扩展的got实体目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionGOTDir(String solutionExtensionName) {
		// The leading "/" in the child does not make it absolute. File(File, String) still joins
		// it under the parent, giving .../com.demo/model/got.
		return new File(getSolutionExtensionModelDir(solutionExtensionName), "/got");
	}

	/**
	 * 获取方案扩展的资源根目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionResourceDir(String solutionExtensionName) {
		return new File(getSolutionExtensionModelDir(solutionExtensionName), "/resource");
	}

	/**
	 * 返回方案扩展的源代码工程根目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionSourceRootDir(String solutionExtensionName) {
		File dravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
		// Resolved from the Dravedor installation folder, e.g. "com.demo" gives <dravedor
		// dir>/Project/Server/LayerProject/ext_com.demo.
		return new File(dravedorDir, String.format("/Project/Server/LayerProject/ext_%s", solutionExtensionName));
	}

	/**
	 * 返回方案定义根目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionSourceDir(String solutionExtensionName) {
		// Dots in the name become folder separators. For "com.demo" this gives <source
		// root>/com/demo/layers/ext, i.e. .../ext_com.demo/com/demo/layers/ext.
		return new File(getSolutionExtensionSourceRootDir(solutionExtensionName),
				String.format("%s/layers/%s", solutionExtensionName.replace(".", File.separator), "ext"));
	}

	/**
	 * 返回方案扩展的Client源代码工程根目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionClientSourceRootDir(String solutionExtensionName) {
		File dravedorDir = ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir();
		// Client-side counterpart of the server source root, e.g. "com.demo" gives <dravedor
		// dir>/Project/Client/src/ext_com.demo.
		return new File(dravedorDir, String.format("/Project/Client/src/ext_%s", solutionExtensionName));
	}

	/**
	 * 返回前端方案扩展定义根目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionClientSourceDir(String solutionExtensionName) {
		// Same nesting as the server side: .../ext_com.demo/com/demo/layers/ext.
		return new File(getSolutionExtensionClientSourceRootDir(solutionExtensionName),
				String.format("%s/layers/%s", solutionExtensionName.replace(".", File.separator), "ext"));
	}

	/**
	 * 获取方案扩展二进制classes目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionClassesDir(String solutionExtensionName) {
		// classes and lib are the same two subfolders that isExtensionDir requires under binary.
		return new File(getSolutionExtensionBinaryDir(solutionExtensionName), "/classes");
	}

	/**
	 * 获取方案扩展二进制依赖库目录
	 * 
	 * @param solutionExtensionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionLibDir(String solutionExtensionName) {
		return new File(getSolutionExtensionBinaryDir(solutionExtensionName), "/lib");
	}
}
