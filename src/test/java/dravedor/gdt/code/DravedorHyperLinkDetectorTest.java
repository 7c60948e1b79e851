/*
 * Parses a fixed source text with JDT's ASTParser and asks DravedorHyperLinkDetector.getRefMethod
 * which method the annotation at a chosen offset links to. Before all tests, the layer chain and a
 * GOT locator are registered in ObjectContainer over a copy of dravedor/, so entity ids resolve
 * against the sys layer model. After all tests, the container is cleared. The layer project is a
 * dynamic proxy whose findType loads classes from the test class path and wraps them in IType and
 * IMethod proxies. Those proxies throw on every call outside the few they implement.
 */
package dravedor.gdt.code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationFactoryImpl;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.LayerLocatorImpl;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.LayerResolverImpl;
import dravedor.erp.framework.core.MultiDataAreaDravedorServerEnvironmentImpl;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTLocatorImpl;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jface.text.Region;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * @SolutionMethodReference到方法的链接：detectHyperlinks取得编辑器的AST之后的一步（getRefMethod）。
 * 实体经GOT定位器取自dravedor/副本的sys层模型；层项目LayerProject中的类型以构建中同名的类代替。
 */
class DravedorHyperLinkDetectorTest {

	@TempDir
	static Path tmp;

	private static final String SOURCE = "class CurrencyUse {\n"
			+ "\t@SolutionMethodReference(entityId = \"30000001\", methodName = \"getName\")\n"
			+ "\tvoid name() {}\n"
			+ "\t@SolutionMethodReference(entityId = \"30000001\")\n"
			+ "\tpublic String getCode() { return null; }\n"
			+ "\t@SolutionMethodReference(entityId = \"40000001\", methodName = \"getName\")\n"
			+ "\tvoid form() {}\n"
			+ "\t@SolutionMethodReference(entityId = \"30000001\", methodName = \"getRate\")\n"
			+ "\tvoid rate() {}\n"
			+ "\t@Other(entityId = \"30000001\", methodName = \"getName\")\n"
			+ "\tvoid other() {}\n"
			+ "}\n";

	@BeforeAll
	static void registerSysLayer() throws Exception {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		// 按FrameworkManager.registerObjects登记层链及GOT定位器
		ObjectContainer.registerInstance(ConfigurationFactory.class, new ConfigurationFactoryImpl());
		ObjectContainer.registerInstance(DravedorEnvironment.class, new MultiDataAreaDravedorServerEnvironmentImpl(dravedorDir));
		ObjectContainer.registerInstance(LayerLocator.class, new LayerLocatorImpl());
		ObjectContainer.registerInstance(LayerResolver.class, new LayerResolverImpl());
		// LayerDefinationManagerImpl is loaded by name, and its no-argument constructor is made
		// accessible before newInstance.
		Constructor<?> layerDefinationManager = Class.forName("dravedor.erp.framework.core.LayerDefinationManagerImpl")
				.getDeclaredConstructor();
		layerDefinationManager.setAccessible(true);
		ObjectContainer.registerInstance(LayerDefinationManager.class, (LayerDefinationManager) layerDefinationManager.newInstance());
		ObjectContainer.registerInstance(GOTLocator.class, new LayeredGOTLocatorImpl());
	}

	@AfterAll
	static void clear() {
		ObjectContainer.clear(ObjectContainer.class.getName());
	}

	/** 源码中第n个（从0起）text之内的位置上的链接目标 */
	private static IMethod linkAt(String text, int n) {
		ASTParser parser = ASTParser.newParser(AST.getJLSLatest());
		parser.setKind(ASTParser.K_COMPILATION_UNIT);
		parser.setSource(SOURCE.toCharArray());
		int offset = -1;
		// Finds the n-th occurrence by searching from offset+1 each time, starting at -1. For
		// example, n=1 with "30000001" skips the first annotation and lands in the second.
		for (int i = 0; i <= n; i++) {
			offset = SOURCE.indexOf(text, offset + 1);
		}
		// The override of getLayerProject replaces the workspace project with the
		// reflection-backed proxy.
		DravedorHyperLinkDetector detector = new DravedorHyperLinkDetector() {
			@Override
			IJavaProject getLayerProject() {
				return layerProject();
			}
		};
		// Moving 2 characters past the match puts the empty region inside the quoted literal, past
		// its opening quote.
		return detector.getRefMethod((CompilationUnit) parser.createAST(null), new Region(offset + 2, 0));
	}

	@Test
	void aMethodReferenceLinksToTheMethodOfTheEntitysClass() {
		IMethod name = linkAt("\"getName\"", 0);
		assertEquals("getName", name.getElementName());
		assertEquals("dravedor.erp.layers.sys.tables.Currency", name.getDeclaringType().getFullyQualifiedName());
		// 没有methodName时取注解所在的方法名
		IMethod code = linkAt("\"30000001\"", 1);
		assertEquals("getCode", code.getElementName());
		assertEquals("dravedor.erp.layers.sys.tables.Currency", code.getDeclaringType().getFullyQualifiedName());
	}

	@Test
	void onlyAnExistingMethodOfATableOrClassEntityLinks() {
		// 窗体实体、类中没有的方法、别的注解
		assertNull(linkAt("\"40000001\"", 0));
		assertNull(linkAt("\"getRate\"", 0));
		// The third "getName" literal sits in @Other, so that annotation gives no link.
		assertNull(linkAt("\"getName\"", 2));
	}

	/**
	 * 工作台之外的层项目：findType按名称找到构建中的类，类型的方法为类中声明的方法
	 */
	private static IJavaProject layerProject() {
		ClassLoader loader = DravedorHyperLinkDetectorTest.class.getClassLoader();
		return (IJavaProject) Proxy.newProxyInstance(loader, new Class<?>[] { IJavaProject.class }, (project, method, args) -> {
			// Any call other than findType throws, so an unexpected lookup fails the test.
			if (!method.getName().equals("findType")) {
				throw new UnsupportedOperationException(method.getName());
			}
			try {
				// Loads the class without running its static initializer. A missing class yields
				// null.
				return type(loader, Class.forName((String) args[0], false, loader));
			} catch (ClassNotFoundException e) {
				return null;
			}
		});
	}

	private static IType type(ClassLoader loader, Class<?> type) {
		// The one-element array lets each IMethod proxy's getDeclaringType return the IType proxy
		// that the same statement is still creating.
		IType[] itype = new IType[1];
		itype[0] = (IType) Proxy.newProxyInstance(loader, new Class<?>[] { IType.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getFullyQualifiedName":
				return type.getName();
			case "getMethods":
				// getDeclaredMethods gives only the methods the class itself declares, not
				// inherited ones.
				return Arrays.stream(type.getDeclaredMethods()).map(declared -> (IMethod) Proxy.newProxyInstance(loader,
						new Class<?>[] { IMethod.class }, (m, name, a) -> {
							switch (name.getName()) {
							case "getElementName":
								return declared.getName();
							case "getDeclaringType":
								return itype[0];
							default:
								throw new UnsupportedOperationException(name.getName());
							}
						})).toArray(IMethod[]::new);
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
		return itype[0];
	}
}
