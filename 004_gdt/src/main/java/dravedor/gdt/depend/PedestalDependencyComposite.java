/*
 * Dependency panel for layer packaging. setPedestal reads the rows from the layer config file in
 * the layer directory and replaces any rows shown before.
 */
package dravedor.gdt.depend;

import dravedor.erp.framework.core.LayerConstants;
import dravedor.erp.framework.core.LayerDefination;

import java.io.File;

import org.eclipse.swt.widgets.Composite;

/**
 * 层（底座）打包的版本说明与依赖关系，依赖读自Layer.xml
 */
public class PedestalDependencyComposite extends DependencyComposite {

	public PedestalDependencyComposite(Composite parent, int style, boolean editable) {
		super(parent, style, editable);
	}

	public void setPedestal(LayerDefination layerDefination) {
		loadDependencies(new File(layerDefination.getLayerDir(), LayerConstants.LAYER_CONFIG_FILE));
	}
}
