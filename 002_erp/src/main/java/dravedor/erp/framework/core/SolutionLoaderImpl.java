/*
 * Loads and unloads a named solution together with its plugins and its optional extension, getting
 * every collaborator from ObjectContainer. Loading first resolves the solution XML (required),
 * each plugin XML and the extension XML if one exists. It then loads JARs, loads the merged entity
 * model, registers objects and initializes them, each step handling the solution first, then its
 * plugins, then the extension. Unloading destroys objects, unloads model entities and removes
 * class loaders, and only then drops the extension, plugin and solution definitions. Those
 * definitions are the state every other step reads, so they are resolved first and removed last.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionLibraryLoader;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginLibraryLoader;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginManager;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLibraryLoader;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 方案加载器，负责加载和卸载方案
 */
public class SolutionLoaderImpl implements SolutionLoader {

    /**
     * 加载方案
     * @param solutionName 方案名称
     */
    @Override
    public void loadSolution(String solutionName) {

        // 加载方案XML文件
        File solutionFile = ObjectContainer.getInstance(SolutionLocator.class).getSolutionFile(solutionName);
        // The solution file is required: a null or missing file aborts the load with ERPException
        // before any plugin, extension, library or model work starts.
        if (solutionFile != null && solutionFile.exists()) {
            ObjectContainer.getInstance(SolutionDefinitionManager.class).resolveSolution(solutionFile);
        } else {
            throw new ERPException(String.format("方案%s文件不存在", solutionName));
        }

        // 加载方案插件XML文件
        Collection<File> solutionPluginFiles =  ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginFiles(solutionName);
        // Each plugin file found for the solution is resolved here, so later steps can list the
        // plugins through getSolutionPlugins(solutionName).
        for (File solutionPluginFile : solutionPluginFiles) {
            ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).resolveSolutionPlugin(solutionPluginFile);
        }

        // 加载方案扩展XML文件
        File solutionExtensionFile = ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionFile(solutionName);
        // The extension is optional and a missing file is skipped silently; later steps tell the
        // two cases apart by whether getSolutionExtension returns null.
        if (solutionExtensionFile != null && solutionExtensionFile.exists()) {
            ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).resolveSolutionExtension(solutionExtensionFile);
        }

        // 加载依赖的jar包库
        this.loadLibrary(solutionName);

        // 加载方案模型
        this.loadGOTModel(solutionName);

        // 注册方案、方案插件、方案扩展对象
        this.registerObjects(solutionName);

        // 初始化方案、方案插件、方案扩展对象
        this.initialize(solutionName);
    }

    /**
     * Loads JARs for the solution, then for each plugin by plugin name, then for the extension if
     * its definition exists. It reads definitions resolved in loadSolution, so it must run after
     * them, and it runs before model loading and object registration.
     */
    private void loadLibrary(String solutionName) {
        // 方案jar加载
        ObjectContainer.getInstance(SolutionLibraryLoader.class).loadSolutionJARs(solutionName);
        // 方案插件jar加载
        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            ObjectContainer.getInstance(SolutionPluginLibraryLoader.class).loadSolutionPluginJARs(solutionPluginDefinition.getName());
        }
        // 方案扩展jar加载
        SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (solutionExtension != null) {
            ObjectContainer.getInstance(SolutionExtensionLibraryLoader.class).loadSolutionExtensionJARs(solutionName);
        }
    }

    /**
     * Builds one map per entity type from file key to file, merged from the solution, then each
     * plugin in list order, then the extension. putAll overwrites equal keys, so a later source
     * wins: if the solution and the extension both map key "X" under Table, only the extension's
     * file is loaded.
     */
    private void loadGOTModel(String solutionName) {

        // 将要加载的方案定义
        Map<EntityType, Map<String, File>> entityFiles = new HashMap<>();
        // Pre-seeding all eight types means the get calls below never return null, even when no
        // source has files of a type.
        entityFiles.put(EntityType.Enum, new HashMap<>());
        entityFiles.put(EntityType.DataType, new HashMap<>());
        entityFiles.put(EntityType.Table, new HashMap<>());
        entityFiles.put(EntityType.Form, new HashMap<>());
        entityFiles.put(EntityType.MenuItem, new HashMap<>());
        entityFiles.put(EntityType.Menu, new HashMap<>());
        entityFiles.put(EntityType.Class, new HashMap<>());
        entityFiles.put(EntityType.Report, new HashMap<>());

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        entityFiles.get(EntityType.Enum).putAll(solutionDefinition.getEntityFiles(EntityType.Enum));
        entityFiles.get(EntityType.DataType).putAll(solutionDefinition.getEntityFiles(EntityType.DataType));
        entityFiles.get(EntityType.Table).putAll(solutionDefinition.getEntityFiles(EntityType.Table));
        entityFiles.get(EntityType.Form).putAll(solutionDefinition.getEntityFiles(EntityType.Form));
        entityFiles.get(EntityType.MenuItem).putAll(solutionDefinition.getEntityFiles(EntityType.MenuItem));
        entityFiles.get(EntityType.Menu).putAll(solutionDefinition.getEntityFiles(EntityType.Menu));
        entityFiles.get(EntityType.Class).putAll(solutionDefinition.getEntityFiles(EntityType.Class));
        entityFiles.get(EntityType.Report).putAll(solutionDefinition.getEntityFiles(EntityType.Report));

        // The order of this list decides which plugin's file survives when two plugins use the
        // same key for the same type.
        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            entityFiles.get(EntityType.Enum).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Enum));
            entityFiles.get(EntityType.DataType).putAll(solutionPluginDefinition.getEntityFiles(EntityType.DataType));
            entityFiles.get(EntityType.Table).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Table));
            entityFiles.get(EntityType.Form).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Form));
            entityFiles.get(EntityType.MenuItem).putAll(solutionPluginDefinition.getEntityFiles(EntityType.MenuItem));
            entityFiles.get(EntityType.Menu).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Menu));
            entityFiles.get(EntityType.Class).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Class));
            entityFiles.get(EntityType.Report).putAll(solutionPluginDefinition.getEntityFiles(EntityType.Report));
        }

        SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (solutionExtension != null) {
            entityFiles.get(EntityType.Enum).putAll(solutionExtension.getEntityFiles(EntityType.Enum));
            entityFiles.get(EntityType.DataType).putAll(solutionExtension.getEntityFiles(EntityType.DataType));
            entityFiles.get(EntityType.Table).putAll(solutionExtension.getEntityFiles(EntityType.Table));
            entityFiles.get(EntityType.Form).putAll(solutionExtension.getEntityFiles(EntityType.Form));
            entityFiles.get(EntityType.MenuItem).putAll(solutionExtension.getEntityFiles(EntityType.MenuItem));
            entityFiles.get(EntityType.Menu).putAll(solutionExtension.getEntityFiles(EntityType.Menu));
            entityFiles.get(EntityType.Class).putAll(solutionExtension.getEntityFiles(EntityType.Class));
            entityFiles.get(EntityType.Report).putAll(solutionExtension.getEntityFiles(EntityType.Report));
        }

        // 按实体类型顺序汇总要加载的实体文件
        List<File> entityXmlFiles = new ArrayList<>();
        // Files are concatenated in a fixed type order: Enum, DataType, Table, Form, MenuItem,
        // Menu, Class, Report. Within one type the order follows HashMap iteration and is not
        // defined. This list and its order are what loadEntitys receives.
        entityXmlFiles.addAll(entityFiles.get(EntityType.Enum).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.DataType).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.Table).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.Form).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.MenuItem).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.Menu).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.Class).values());
        entityXmlFiles.addAll(entityFiles.get(EntityType.Report).values());

        // 加载实体
        ObjectContainer.getInstance(GOTManager.class).loadEntitys(entityXmlFiles);
    }

    /**
     * Registers objects for the solution, each plugin and, if present, the extension. The solution
     * is registered under the name stored in its definition, not the argument.
     */
    private void registerObjects(String solutionName) {

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        ObjectContainer.getInstance(SolutionManager.class).registerObjects(solutionDefinition.getSolutionName());

        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            ObjectContainer.getInstance(SolutionPluginManager.class).registerObjects(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (solutionExtensionDefinition != null) {
            ObjectContainer.getInstance(SolutionExtensionManager.class).registerObjects(solutionName);
        }
    }

    /**
     * Runs only after registerObjects has finished for the solution, all plugins and the
     * extension, so every object is registered before any initialize call.
     */
    private void initialize(String solutionName) {

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        ObjectContainer.getInstance(SolutionManager.class).initialize(solutionDefinition.getSolutionName());

        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            ObjectContainer.getInstance(SolutionPluginManager.class).initialize(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (solutionExtensionDefinition != null) {
            ObjectContainer.getInstance(SolutionExtensionManager.class).initialize(solutionName);
        }
    }

    /**
     * 卸载方案
     * @param solutionName 方案名称
     */
    @Override
    public void unloadSolution(String solutionName) {

        // The finally block runs even if a step throws, and the exception still propagates.
        // unloadGOTModel and unloadLibrary both look up plugin and extension definitions, so the
        // definitions must be removed only after them.
        try {

            // 销毁方案、方案插件、方案扩展对象
            this.destroy(solutionName);

            // 卸载方案模型
            this.unloadGOTModel(solutionName);

            // 卸载依赖的jar包库
            this.unloadLibrary(solutionName);

            // 卸载方案扩展定义对象
            ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).removeSolutionExtension(solutionName);

            // 卸载方案插件定义对象
            ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).removeSolutionPlugins(solutionName);

            // 卸载方案定义对象
            ObjectContainer.getInstance(SolutionDefinitionManager.class).removeSolution(solutionName);

        } finally {

            // 回收类加载器资源
            System.gc();
            // System.gc only requests a collection; the two-second sleep then blocks the calling
            // thread.
            try {
                TimeUnit.SECONDS.sleep(2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Destroys in the same order objects were registered: the solution, then each plugin, then the
     * extension if its definition exists.
     */
    private void destroy(String solutionName) {

        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        ObjectContainer.getInstance(SolutionManager.class).destroy(solutionDefinition.getSolutionName());

        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            ObjectContainer.getInstance(SolutionPluginManager.class).destroy(solutionPluginDefinition.getName());
        }

        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (solutionExtensionDefinition != null) {
            ObjectContainer.getInstance(SolutionExtensionManager.class).destroy(solutionName);
        }
    }

    /**
     * Collects owned entity ids for all eight types and hands GOTManager the whole map in one
     * unloadEntitys call.
     */
    private void unloadGOTModel(String solutionName) {

        // 将要卸载的实体集合定义
        Map<EntityType, Set<String>> unloadEntitys = new HashMap<>();
        unloadEntitys.put(EntityType.Enum, this.getSolutionEntitys(solutionName, EntityType.Enum));
        unloadEntitys.put(EntityType.DataType, this.getSolutionEntitys(solutionName, EntityType.DataType));
        unloadEntitys.put(EntityType.Table, this.getSolutionEntitys(solutionName, EntityType.Table));
        unloadEntitys.put(EntityType.Form, this.getSolutionEntitys(solutionName, EntityType.Form));
        unloadEntitys.put(EntityType.MenuItem, this.getSolutionEntitys(solutionName, EntityType.MenuItem));
        unloadEntitys.put(EntityType.Menu, this.getSolutionEntitys(solutionName, EntityType.Menu));
        unloadEntitys.put(EntityType.Class, this.getSolutionEntitys(solutionName, EntityType.Class));
        unloadEntitys.put(EntityType.Report, this.getSolutionEntitys(solutionName, EntityType.Report));

        ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);
    }

    /**
     * 获取方案实体集合
     * @param solutionName 方案名称
     * @param entityType 实体类型
     */
    private Set<String> getSolutionEntitys(String solutionName, EntityType entityType) {

        // Ownership is decided by the entity's created layer and the id prefix before its last
        // dot; entities of any other layer are never selected.
        Set<String> entityIds = new HashSet<>();
        Collection<GOT_Entity> entitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(entityType);

        for (GOT_Entity entity : entitys) {

            String entityId = entity.getId();
            // For "app" and "ext" the prefix is the solution name, e.g. id "sales.Order" gives
            // "sales", and "a.b.C" gives "a.b". An id with no dot makes lastIndexOf return -1, and
            // substring then throws StringIndexOutOfBoundsException.
            if ("app".equals(entity.getCreatedLayer()) ||
                    "ext".equals(entity.getCreatedLayer())) {

                String entitySolutionName = entityId.substring(0, entityId.lastIndexOf("."));
                if (solutionName.equals(entitySolutionName)) {
                    entityIds.add(entityId);
                }

            } else if ("plg".equals(entity.getCreatedLayer())) {

                // For "plg" the prefix is a plugin name, and the plugin's definition supplies its
                // owning solution. This needs the plugin definitions to still be registered.
                String entittySolutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(entittySolutionPluginName);
                if (solutionPluginDefinition.getSolutionName().equals(solutionName)) {
                    entityIds.add(entityId);
                }
            }
        }

        return entityIds;
    }

    /**
     * Removes the loader for the solution from the "app" layer, each plugin's loader from "plg" by
     * plugin name, and the extension's loader from "ext" by solution name. Each removed loader is
     * passed to ObjectContainer.clear.
     */
    private void unloadLibrary(String solutionName) {

        // 方案jar包卸载
        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
        LayerAppClassLoader appClassLoader = solutionLayerClassLoader.removeAppClassLoader(solutionName);
        ObjectContainer.clear(appClassLoader);

        // 方案插件jar包卸载
        List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
        for (SolutionPluginDefinition solutionPluginDefinition : solutionPlugins) {
            // The "plg" layer loader is fetched again on each iteration; the removal key is the
            // plugin name, not the solution name.
            LayerClassLoader solutionPluginLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("plg");
            LayerAppClassLoader solutionPluginAppClassLoader = solutionPluginLayerClassLoader.removeAppClassLoader(solutionPluginDefinition.getName());
            ObjectContainer.clear(solutionPluginAppClassLoader);
        }

        // 方案扩展jar包卸载
        SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
        if (solutionExtensionDefinition != null) {
            LayerClassLoader solutionExtensionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("ext");
            LayerAppClassLoader extensionAppClassLoader = solutionExtensionLayerClassLoader.removeAppClassLoader(solutionName);
            ObjectContainer.clear(extensionAppClassLoader);
        }
    }
}
