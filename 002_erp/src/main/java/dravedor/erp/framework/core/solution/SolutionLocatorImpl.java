/*
 * Resolves solution names to File paths. Installed solutions live under the "app" folder of the
 * layers root, either as a <name>.app package file or as a <name> folder with model and binary
 * subfolders. Server and client source trees are built from the Dravedor directory using an "app_"
 * prefix. Only getSolutionFile checks the disk and asks SolutionResolver to validate what it
 * finds; every other method only composes a path and does not check that it exists.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;

public class SolutionLocatorImpl implements SolutionLocator {
	
	public SolutionLocatorImpl(){
	}

	@Override
	public File getSolutionsRoot() {
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "app");
	}

	/**
	 * Tries <root>/<name>.app first and falls back to the <root>/<name> folder. Each candidate
	 * must exist, be of the right kind and pass the resolver. If "crm.app" is rejected, a valid
	 * "crm" folder is still returned; if neither qualifies the result is null.
	 */
	@Override
	public File getSolutionFile(String solutionName) {
		File solutionPackageFile = new File(this.getSolutionsRoot(), solutionName + ".app");
		if(solutionPackageFile.exists() && solutionPackageFile.isFile()
				&& ObjectContainer.getInstance(SolutionResolver.class).isSolutionFile(solutionPackageFile)){
			return solutionPackageFile;
		}
		else {
			File solutionSourceDir = new File(this.getSolutionsRoot(), solutionName);
			if(solutionSourceDir.exists() && solutionSourceDir.isDirectory()
					&& ObjectContainer.getInstance(SolutionResolver.class).isSolutionDir(solutionSourceDir)){
				return solutionSourceDir;
			}
		}
		return null;
	}

	@Override
	public File getSolutionRootDir(String solutionName) {
		return new File(this.getSolutionsRoot(), solutionName);
	}

	@Override
	public File getSolutionModelDir(String solutionName) {
		// Example: "crm" gives <layersRoot>/app/crm/model, and the binary dir below follows the
		// same pattern.
		return new File(this.getSolutionsRoot(), solutionName + "/" + "model");
	}
	
	@Override
	public File getSolutionBinaryDir(String solutionName){
		return new File(this.getSolutionsRoot(), solutionName + "/" + "binary");
	}

	@Override
	public File getSolutionGOTDir(String solutionName) {
		// The GOT and resource dirs hang off the model dir, so they move with it.
		return new File(this.getSolutionModelDir(solutionName), "/got");
	}

	@Override
	public File getSolutionResourceDir(String solutionName) {
		return new File(this.getSolutionModelDir(solutionName), "/resource");
	}

	@Override
	public File getSolutionSourceRootDir(String solutionName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), 
				String.format("/Project/Server/LayerProject/app_%s", solutionName));
	}

	@Override
	public File getSolutionSourceDir(String solutionName) {
		// Dots in the name become nested folders, so "x.crm" gives
		// <dravedorDir>/Project/Server/LayerProject/app_x.crm/x/crm/layers/app.
		return new File(this.getSolutionSourceRootDir(solutionName), String.format("%s/layers/%s", solutionName.replace(".", File.separator), "app"));
	}

	@Override
	public File getSolutionClientSourceRootDir(String solutionName) {
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), 
				String.format("/Project/Client/src/app_%s", solutionName));
	}

	@Override
	public File getSolutionClientSourceDir(String solutionName) {
		// Client counterpart: "x.crm" gives
		// <dravedorDir>/Project/Client/src/app_x.crm/x/crm/layers/app.
		return new File(this.getSolutionClientSourceRootDir(solutionName), String.format("%s/layers/%s", solutionName.replace(".", File.separator), "app"));
	}
	
	@Override
	public File getSolutionClassesDir(String solutionName){
		// The classes and lib dirs both sit under <layersRoot>/app/<name>/binary.
		return new File(this.getSolutionBinaryDir(solutionName), "classes");
	}
	
	@Override
	public File getSolutionLibDir(String solutionName){
		return new File(this.getSolutionBinaryDir(solutionName), "/lib");
	}

}
