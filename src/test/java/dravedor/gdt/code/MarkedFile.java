/*
 * Makes an IFile backed by a file on disk, for code that checks files outside an Eclipse
 * workspace. A dynamic proxy answers the name, the parent's name, the contents and toString from
 * the File, and records deleteMarkers and createMarker calls in the two public lists. Each created
 * marker is a proxy whose setAttribute writes into the map already added to markers, so attributes
 * set after creation reach the test. Any other IFile method throws UnsupportedOperationException.
 */
package dravedor.gdt.code;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;

/**
 * 工作空间之外的IFile：内容取自磁盘上的文件，记下在其上删除的标记类型及建立的标记（类型及属性）
 */
public class MarkedFile {

	public final IFile file;

	/** 删除过的标记类型 */
	public final List<String> deleted = new ArrayList<String>();

	/** 建立的标记：属性，类型在"type"下 */
	public final List<Map<String, Object>> markers = new ArrayList<Map<String, Object>>();

	public MarkedFile(File source) {
		file = (IFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return source.getName();
					case "getParent":
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IContainer.class },
								(p, m, a) -> m.getName().equals("getName") ? source.getParentFile().getName() : null);
					case "getContents":
						// Each call opens a new stream on the file.
						return new FileInputStream(source);
					case "deleteMarkers":
						// Only the first argument, the marker type, is recorded.
						deleted.add((String) args[0]);
						return null;
					case "createMarker":
						Map<String, Object> attributes = new HashMap<String, Object>();
						// The marker type is kept under "type" in the same map as the attributes,
						// so an attribute named "type" would replace it.
						attributes.put("type", args[0]);
						markers.add(attributes);
						return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMarker.class },
								(p, m, a) -> m.getName().equals("setAttribute") ? attributes.put((String) a[0], a[1]) : null);
					case "toString":
						return source.getPath();
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}
}
