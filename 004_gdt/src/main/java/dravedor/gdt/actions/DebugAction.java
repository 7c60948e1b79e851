/*
 * Tags one layer's working-copy files in SVN, and runs only when ProjectConstants.isDebug is true.
 * It gathers the server and client paths of layer "sys" under the Dravedor Project folder and
 * passes them to SVNClient to tag under a path built from the layer name and a fixed version.
 */
package dravedor.gdt.actions;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.ProjectConstants;
import dravedor.gdt.svn.SVNClient;

import java.io.File;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IAction;

public class DebugAction extends WorkbenchWindowActionDelegateAdapter {

	@Override
	public void run(IAction action) {
		
		if(!ProjectConstants.isDebug()) {
			return;
		}
		
		String packLayer = "sys";
		
		File projectDir = new File(FrameworkEnvironment.getDravedorDir() , "Project");
		
		// The six paths cover the server binary libraries, the model, the Layer.xml file, the
		// server layer project, the client layer and the client layer sources.
		File[] sourceFiles = new File[] {
			new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/binary/lib", packLayer)),
			new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/model", packLayer)),
			new File(projectDir, String.format("/Server/DravedorERP/WEB-INF/layers/%s/%s", packLayer, "Layer.xml")),
			new File(projectDir, String.format("/Server/LayerProject/layer_%s", packLayer)),
			new File(projectDir, String.format("/Client/DravedorERP/layers/%s", packLayer)),
			new File(projectDir, String.format("/Client/LayerProject/src/layer_%s", packLayer))	
		};
		
		try {
			// For layer "sys" the tag path becomes "/sys/3.11.0".
			SVNClient.get().markTagByWC(sourceFiles, String.format("/%s/%s", packLayer, "3.11.0") , "");
		} catch (Exception e) {
			// A tagging failure is only logged, and the user sees nothing.
			Logger.getLogger(getClass()).error("Hello" , e);
		}
	}

}
