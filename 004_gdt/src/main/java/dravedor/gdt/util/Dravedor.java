/*
 * Holds the marker type ids, plus helpers that add an error marker to a file or remove all markers
 * of one type from it.
 */
package dravedor.gdt.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * 插件常量：标记类型（见plugin.xml的org.eclipse.core.resources.markers）及标记的增删
 */
public abstract class Dravedor {

	/** HQL检查的标记 */
	public static final String HQL_MARKER_ID = "dravedor.gdt.hqlMarker";

	/** 实体XML检查的标记 */
	public static final String XML_MARKER_ID = "dravedor.gdt.xmlMarker";

	/**
	 * 在文件的[start, end)处建一个错误标记
	 */
	public static IMarker createMarker(IFile file, String markerType, int start, int end, String msg) throws CoreException {
		// Offsets are character positions in the file with the end exclusive, and the severity is
		// always error.
		IMarker marker = file.createMarker(markerType);
		marker.setAttribute(IMarker.CHAR_START, start);
		marker.setAttribute(IMarker.CHAR_END, end);
		marker.setAttribute(IMarker.MESSAGE, msg);
		marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
		return marker;
	}

	/**
	 * 删除文件上该类型的全部标记
	 */
	public static void deleteMarker(IFile file, String markerType) throws CoreException {
		// Matches only this exact type, not its subtypes, and touches only this file, not its
		// children.
		file.deleteMarkers(markerType, false, IResource.DEPTH_ZERO);
	}
}
