/*
 * Dependency on a layer, identified by layer and nameSpace plus the inherited version parts; the
 * constructor passes the versions up first and then stores both names.
 */
package dravedor.erp.framework.core.dependencies;

/**
 * 对层的依赖（layerDependency：layer、nameSpace及版本）
 */
public class LayerDependency extends Dependency {
	private String layer;
	private String nameSpace;

	public LayerDependency(String layer, String nameSpace, String majorVersion, String minorVersion,
			String patchVersion) {
		super(majorVersion, minorVersion, patchVersion);
		this.layer = layer;
		this.nameSpace = nameSpace;
	}

	public String getLayer() {
		return layer;
	}

	public String getNameSpace() {
		return nameSpace;
	}
}
