/*
 * Turns solution and plugin names into File paths. Deployed plugins live under the "plg" folder as
 * <solution>/<plugin>/model and <solution>/<plugin>/binary, and the GOT and resource dirs are
 * built from the model dir while the lib and classes dirs are built from the binary dir. Source
 * trees are built from the Dravedor directory using a "plg_" prefix. Listing plugins asks the
 * SolutionPluginResolver from the ObjectContainer whether each entry counts as a plugin.
 */
package dravedor.erp.framework.core.plugin;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Maps solution and plugin names to folders under the "plg" layer root and to source trees under
 * the Dravedor directory. Only getSolutionPluginFiles looks at the disk.
 */
public class SolutionPluginLocatorImpl implements SolutionPluginLocator {
	
	public SolutionPluginLocatorImpl(){

	}

	/**
	 * The layers root is fetched from the container on every call, so every path here follows
	 * whichever LayerLocator is registered at that moment.
	 */
	public File getSolutionPluginsRoot(){
		return new File(ObjectContainer.getInstance(LayerLocator.class).getLayersRoot(), "plg");
	}
	
	/**
	 * Returns only the direct children of plg/<solutionName> that the resolver accepts: files
	 * through isSolutionPluginFile and folders through isSolutionPluginDir, with no recursion into
	 * subfolders.
	 */
	public Collection<File> getSolutionPluginFiles(String solutionName){
		File solutionPluginRootDir = new File(this.getSolutionPluginsRoot(), solutionName);
		if(solutionPluginRootDir.exists() && solutionPluginRootDir.isDirectory()){
			List<File> solutionPluginFiles = new ArrayList<File>();
			File[] files = solutionPluginRootDir.listFiles();
			// listFiles returns null on an I/O error; that case and an empty folder both give an
			// empty result.
			if(files != null && files.length > 0){
				for(File file : files){
					if(file.isFile()){
						if(ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginFile(file)){
							solutionPluginFiles.add(file);
						}
					}
					else if(file.isDirectory()){
						if(ObjectContainer.getInstance(SolutionPluginResolver.class).isSolutionPluginDir(file)){
							solutionPluginFiles.add(file);
						}
					}
				}
			}
			return solutionPluginFiles;
		}
		else{
			// A missing solution folder, or a plain file with that name, yields the shared
			// immutable empty list, so callers must not add to the result.
			return Collections.EMPTY_LIST;
		}
	}
	
	public File getSolutionPluginModelDir(String solutionName, String pluginName){
		// Example: solution "s" and plugin "p" give <layersRoot>/plg/s/p/model, and the binary dir
		// follows the same pattern.
		return new File(this.getSolutionPluginsRoot(), String.format("%s/%s/%s", solutionName, pluginName, "model"));
	}
	
	public File getSolutionPluginBinaryDir(String solutionName, String pluginName){
		return new File(this.getSolutionPluginsRoot(), String.format("%s/%s/%s", solutionName, pluginName, "binary"));
	}
	
	public File getSolutionPluginGOTDir(String solutionName, String pluginName){
		// The GOT and resource dirs derive from the model dir, so changing the model layout moves
		// them too.
		return new File(this.getSolutionPluginModelDir(solutionName, pluginName), "/got");
	}
	
	public File getSolutionPluginResourceDir(String solutionName, String solutionPluginName){
		return new File(this.getSolutionPluginModelDir(solutionName, solutionPluginName), "/resource");
	}
	
	public File getSolutionPluginSourceRootDir(String solutionName, String pluginName){
		// Example: plugin "a.b" gives <dravedorDir>/Project/Server/LayerProject/plg_a.b, with the
		// dots kept in the folder name.
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("/Project/Server/LayerProject/plg_%s", pluginName));
	}
	
	public File getSolutionPluginSourceDir(String solutionName, String solutionPluginName){
		// Dots in the plugin name become nested folders below the root, so "a.b" gives
		// .../plg_a.b/a/b/layers/plg.
		return new File(this.getSolutionPluginSourceRootDir(solutionName, solutionPluginName), 
				String.format("%s/layers/%s", solutionPluginName.replace(".", File.separator), "plg"));
	}
	
	public File getSolutionPluginClientSourceRootDir(String solutionName, String pluginName){
		return new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(),
				String.format("/Project/Client/src/plg_%s", pluginName));
	}
	
	public File getSolutionPluginClientSourceDir(String solutionName, String pluginName){
		// Client counterpart: "a.b" gives <dravedorDir>/Project/Client/src/plg_a.b/a/b/layers/plg.
		return new File(this.getSolutionPluginClientSourceRootDir(solutionName, pluginName),
				String.format("%s/layers/%s", pluginName.replace(".", File.separator), "plg"));
	}
	
	public File getSolutionPluginLibDir(String solutionName, String solutionPluginName){
		// The lib and classes dirs sit under the binary dir, that is
		// <layersRoot>/plg/<solution>/<plugin>/binary.
		return new File(this.getSolutionPluginBinaryDir(solutionName, solutionPluginName), "/lib");
	}
	
	public File getSolutionPluginClassesDir(String solutionName, String solutionPluginName){
		return new File(this.getSolutionPluginBinaryDir(solutionName, solutionPluginName), "/classes");
	}
}
