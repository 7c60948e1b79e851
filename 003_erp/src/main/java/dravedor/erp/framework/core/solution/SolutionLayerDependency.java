/*
 * Plain holder for one layerDependency entry, which SolutionResolverImpl fills from the trimmed
 * layer and version child elements of Application.xml.
 */
package dravedor.erp.framework.core.solution;

/**
 * 方案依赖的层及其版本，对应Application.xml中的layerDependency
 */
public class SolutionLayerDependency {
	private String layerName;
	private String layerVersion;

	public String getLayerName() {
		return layerName;
	}

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public void setLayerVersion(String layerVersion) {
		this.layerVersion = layerVersion;
	}
}
