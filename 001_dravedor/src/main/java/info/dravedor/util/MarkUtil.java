/*
 * Creates Eclipse problem markers on workspace resources and reports success as a boolean instead
 * of throwing. createLayerMark fixes the marker type to MARK_TYPE_LAYER and the severity to error,
 * and turns a start offset plus a length into the start and end character range that createMark
 * sets.
 */
package info.dravedor.util;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public abstract class MarkUtil {

	private static Logger log = Logger.getLogger(MarkUtil.class);
	
	public final static String MARK_TYPE_LAYER = JavaPlugin.getPluginId()+".layersMark";
	
	public static boolean createMark(IResource iResource, String markType, int severity, int charStar, int charEnd, int lineNumber, String message) {
        try {
            IMarker marker = iResource.createMarker(markType);
            marker.setAttribute(IMarker.MESSAGE, message);
            marker.setAttribute(IMarker.CHAR_START, charStar);
            marker.setAttribute(IMarker.CHAR_END, charEnd);
            marker.setAttribute(IMarker.SEVERITY, severity);
            // The line attribute is set only for positive values, so callers pass 0 to leave the
            // marker without a line number.
            if (lineNumber > 0) marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
            return true;
        } catch (CoreException e) {
        	log.error("创建标记失败", e);
            return false;
        }
    }
	

    public static boolean createLayerMark(IResource iResource, int charStar, int fieldLenght, int lineNumber, String message) {
    	// The end offset is start plus length; for example, start 40 and length 5 give CHAR_END
    	// 45.
    	return createMark(iResource, MARK_TYPE_LAYER, IMarker.SEVERITY_ERROR, charStar, charStar+fieldLenght, lineNumber, message);
    }
	
}
