/*
 * Derives every solution-extension location from two roots without touching the disk. Model and
 * binary paths hang off the layers root's ext folder, as <root>/<name>/model and
 * <root>/<name>/binary. Deployed server and client source paths hang off the Dravedor directory.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionExtensionLocatorImpl implements SolutionExtensionLocator {

	@Override
	public File getSolutionExtensionsRoot() {
		// With layers root L, every model and binary path below starts at L/ext.
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "ext");
	}
	

	@Override
	public File getSolutionExtensionModelDir(String solutionName) {
		// For "sales" this gives L/ext/sales/model; getSolutionExtensionBinaryDir gives
		// L/ext/sales/binary the same way.
		return new File(this.getSolutionExtensionsRoot(), solutionName + "/" + "model");
	}
	
	@Override
	public File getSolutionExtensionBinaryDir(String solutionName) {
		return new File(this.getSolutionExtensionsRoot(), solutionName + "/" + "binary");
	}
	
	/**
	 * 获取方案扩展包的GOT模型目录
	 * @param solutionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionGOTDir(String solutionName) {
		// java.io.File resolves the leading-slash child against the parent, so the result is
		// <model dir>/got, not an absolute /got.
		return new File(this.getSolutionExtensionModelDir(solutionName), "/got");
	}
	
	/**
	 * 获取方案扩展的资源文件目录
	 * @param solutionName
	 * @return
	 */
	@Override
	public File getSolutionExtensionResourceDir(String solutionName) {
		return new File(getSolutionExtensionModelDir(solutionName), "/resource");
	}
	
	@Override
	public File getSolutionExtensionSourceRootDir(String solutionName) {
		// The solution name is used whole here, so "a.b" gives the folder ext_a.b.
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), 
				String.format("/Project/Server/LayerProject/ext_%s", solutionName));
	}
	
	@Override
	public File getSolutionExtensionSourceDir(String solutionName) {
		// Only the inner part splits on dots. With Dravedor dir G, a.b gives
		// G/Project/Server/LayerProject/ext_a.b/a/b/layers/ext.
		return new File(this.getSolutionExtensionSourceRootDir(solutionName), 
				String.format("%s/layers/%s", solutionName.replace(".", File.separator), "ext"));
	}
	
	@Override
	public File getSolutionExtensionClientSourceRootDir(String solutionName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), 
				String.format("/Project/Client/src/ext_%s", solutionName));
	}
	
	@Override
	public File getSolutionExtensionClientSourceDir(String solutionName) {
		// Mirrors the server source path: with Dravedor dir G, a.b gives
		// G/Project/Client/src/ext_a.b/a/b/layers/ext.
		return new File(this.getSolutionExtensionClientSourceRootDir(solutionName), 
				String.format("%s/layers/%s", solutionName.replace(".", File.separator), "ext"));
	}
	
	@Override
	public File getSolutionExtensionClassesDir(String solutionName) {
		return new File(this.getSolutionExtensionBinaryDir(solutionName), "/classes");
	}
	
	@Override
	public File getSolutionExtensionLibDir(String solutionName) {
		return new File(this.getSolutionExtensionBinaryDir(solutionName), "/lib");
	}
	
}
