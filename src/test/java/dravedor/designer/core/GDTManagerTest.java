/*
 * Tests GDTManager.registerObjects inside an EclipseHost rooted at the Eclipse folder of a
 * temporary dravedor copy. It checks that g3.dir and the DravedorEnvironment directory are set to
 * that copy, and that every listed type is registered in ObjectContainer. It also checks which
 * LayerDefiner implementation is registered, and that the layer chain resolves to the single sys
 * layer. The try-with-resources block closes the host after the assertions.
 */
package dravedor.designer.core;

import dravedor.gdt.EclipseHost;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.extension.SolutionExtensionAuthorizationManager;
import dravedor.designer.core.extension.SolutionExtensionDefiner;
import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginAuthorizationManager;
import dravedor.designer.core.plugin.SolutionPluginDefiner;
import dravedor.designer.core.plugin.SolutionPluginFactory;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginSerializer;
import dravedor.designer.core.plugin.SolutionPluginSourcePacker;
import dravedor.designer.core.solution.SolutionAuthorizationManager;
import dravedor.designer.core.solution.SolutionDefiner;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.core.solution.SolutionSourcePacker;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionSerializer;
import dravedor.erp.framework.core.extension.SolutionExtensionSourcePacker;
import dravedor.erp.gotmodel.core.GOTLocator;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.gdt.core.GDTManager;
import dravedor.gdt.core.IDEProjectManager;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 插件的对象登记：Eclipse安装在dravedor/的副本的Eclipse目录下（以内嵌的Equinox代替Eclipse），
 * GDTManager.registerObjects创建其登记的每个对象，Dravedor目录为安装目录的上级目录，层链可解析。
 */
class GDTManagerTest {

	@TempDir
	Path tmp;

	@Test
	void registerObjectsCreatesEveryObject() throws Exception {
		File dravedorDir = tmp.resolve("dravedor").toFile();
		FileUtils.copyDirectory(new File("dravedor"), dravedorDir);
		// The Eclipse directory lives inside the copied dravedor directory, and the expected
		// Dravedor directory is its parent; the separate configuration path keeps host state out
		// of the copy.
		try (EclipseHost eclipse = new EclipseHost(new File(dravedorDir, "Eclipse"), tmp.resolve("configuration"))) {
			GDTManager.registerObjects();

			// Canonical files compare the paths regardless of relative segments or links, since
			// the property and the environment may spell the same directory differently.
			assertEquals(dravedorDir.getCanonicalFile(), new File(System.getProperty("g3.dir")).getCanonicalFile());
			assertEquals(dravedorDir.getCanonicalFile(),
					ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir().getCanonicalFile());
			// Each listed class must map to an instance of itself. A missing registration yields
			// null, which isInstance rejects, and the class name becomes the failure message.
			for (Class<?> registered : Arrays.asList(GOTLocator.class, LayeredGOTEntityManager.class, LayerLevelManager.class,
					LayeredEntityManager.class, LayerDefiner.class, LayerAuthorizationManager.class, LayerFactory.class,
					LayerService.class, SolutionGOTIdGenerator.class, SolutionDefiner.class, SolutionSerializer.class,
					SolutionSourcePacker.class, SolutionFactory.class, SolutionAuthorizationManager.class, SolutionService.class,
					SolutionPluginGOTIdGenerator.class, SolutionPluginDefiner.class, SolutionPluginSerializer.class,
					SolutionPluginSourcePacker.class, SolutionPluginFactory.class, SolutionPluginAuthorizationManager.class,
					SolutionExtensionGOTIdGenerator.class, SolutionExtensionDefiner.class, SolutionExtensionSerializer.class,
					SolutionExtensionSourcePacker.class, SolutionExtensionFactory.class,
					SolutionExtensionAuthorizationManager.class, IDEProjectManager.class)) {
				assertTrue(registered.isInstance(ObjectContainer.getInstance(registered)), registered.getName());
			}
			// Compared by exact class, so a subclass of LayerDefinerV1Impl would fail.
			assertEquals(LayerDefinerV1Impl.class, ObjectContainer.getInstance(LayerDefiner.class).getClass());
			// The copied fixture has only the sys layer, so it is the current layer, its level is
			// 1, and LayerService lists only it, in a list compared by order and length.
			assertEquals("sys", ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName());
			assertEquals(1, ObjectContainer.getInstance(LayerLevelManager.class).getLayerLevel("sys"));
			assertEquals(Arrays.asList("sys"), ObjectContainer.getInstance(LayerService.class).getLayers());
		}
	}
}
