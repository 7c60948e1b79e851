/*
 * Loads SWT images and icon streams from the icons/ folder on the classpath, resolved through the
 * class loader of JavaCompletionProposalHnadler. getIcon gives a method an icon by its visibility,
 * but only when LayerUtil accepts both its package and the method; it treats a string as a file
 * name under icons/. getIcon returns null for any other input or on any failure, logging the
 * failure, while loadImage and getIconInputStream throw a RuntimeException instead.
 */
package info.dravedor.util;

import info.dravedor.layer.JavaCompletionProposalHnadler;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;
import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * 获取图标
 * 
 */
public class Images {

	/**
	 * Declared before ICON_LOGO so the logger already exists when static initialisation of
	 * ICON_LOGO calls getIcon and a failure has to be logged.
	 */
	private static Logger log = Logger.getLogger(Images.class);

    public static final Image ICON_LOGO = getIcon("icon_logo.png");

	@SuppressWarnings("resource")
	public static Image getIcon(Object obj) {

		Image icoImage = null;
		try {
			if (obj instanceof IMethod) {
				IMethod method = (IMethod) obj;
				IType type = method.getDeclaringType();
				// 仅支持layer层中Util方法加载图标
				String packageName = type.getPackageFragment().getElementName();
				// Methods outside layer packages, and methods that are not util methods, fall
				// through and leave the result null.
				if (LayerUtil.isLayerPackage(packageName)
						&& LayerUtil.isUtilMethod(method)) {
					if (Flags.isPublic(method.getFlags())) {
						icoImage = createImage("icons/layer/method_public.gif");
					} else if (Flags.isProtected(method.getFlags())) {
						icoImage = createImage("icons/layer/method_protected.gif");
					} else if (Flags.isPrivate(method.getFlags())) {
						icoImage = createImage("icons/layer/method_private.gif");
					} else {
						// No public, protected or private flag means package-private visibility.
						icoImage = createImage("icons/layer/method_default.gif");
					}
				}
			} else if (obj instanceof String) {
				icoImage = createImage("icons/" + obj);
			}
		} catch (Exception e) {
			// Catching Exception turns a missing resource or a JDT lookup error into a logged null
			// result.
			log.error(new StringBuilder("获取图标失败：").append(obj).toString(), e);
		}
		return icoImage;
	}

	private static Image createImage(String path) throws IOException {
		// ClassLoader.getResourceAsStream takes the path without a leading slash and returns null
		// when nothing is found; try-with-resources closes the stream once the Image has been
		// built from it.
		try (InputStream in = JavaCompletionProposalHnadler.class
				.getClassLoader().getResourceAsStream(path)) {
			return new Image(Display.getCurrent(), in);
		}
	}

	// 获取图标输入流
	public static InputStream getIconInputStream(String iconPath) {
		try {
			// Returns null for a missing resource rather than throwing.
			return JavaCompletionProposalHnadler.class.getClassLoader()
					.getResourceAsStream("icons/" + iconPath);
		} catch (Exception e) {
			throw new RuntimeException(
					String.format("获取图标输入流异常：%s", iconPath), e);
		}
	}

	// 获取图标
	public static Image loadImage(String relativePath) {
		// A leading slash is removed so "/a.png" and "a.png" both resolve to icons/a.png.
		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}
		try {
			return createImage("icons/" + relativePath);
		} catch (IOException e) {
			throw new RuntimeException(String.format("获取图标异常：%s", relativePath), e);
		}
	}

}
