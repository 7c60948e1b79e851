/*
 * Small checks for layer code: whether a package belongs to the layers, and whether a method is a
 * static utility method.
 */
package info.dravedor.util;

import dravedor.erp.gotmodel.core.GOTModelConstants;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.JavaModelException;

/**
 * 层代码辅助
 */
public abstract class LayerUtil {

	/**
	 * 是否为层的包（dravedor.erp.layers.*）
	 */
	public static boolean isLayerPackage(String packageName) {
		// A null name returns false.
		return packageName != null && packageName.startsWith(GOTModelConstants.DRAVEDOR_STARDARD_GOT_CLASS_PACKAGE_PREFIX);
	}

	/**
	 * 是否为工具方法：静态方法，构造方法除外
	 */
	public static boolean isUtilMethod(IMethod method) throws JavaModelException {
		// Constructors are excluded before the static flag is checked.
		return !method.isConstructor() && Flags.isStatic(method.getFlags());
	}
}
