/*
 * Separates layers deployed as .lyr packages from layers deployed as source directories.
 */
package dravedor.erp.framework.core;

/**
 * 层的部署模式：Package为层包（layer_&lt;层名称&gt;.lyr）部署，Source为源码（层目录）部署。
 */
public enum LayerDeploymentMode
{
	Package, Source
}
