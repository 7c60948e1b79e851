/*
 * Loads, unloads and reloads one solution at a time by name, working only with the app layer.
 * Loading reads the definition, loads the solution's binaries and GOT entity files, then builds
 * the solution class through the class loader kept for that solution under the app layer loader.
 * Unloading reverses this: it drops the solution's app-layer entities from GOTManager, deletes
 * their XML files from the app layer model folder, and then detaches the solution's class loader.
 * Each step gets its collaborators from ObjectContainer and the definition from
 * SolutionDefinitionManager, so both must be set up first.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.DravedorBinaryLoader;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class SolutionLoaderImpl implements SolutionLoader {

    private Logger log = Logger.getLogger(SolutionLoaderImpl.class);

    /**
     * Returns a new Solution instance on each call. A name with no definition throws a WARN
     * ERPException before any class loader is changed. A missing class, an abstract class, or a
     * class without an accessible no-argument constructor is wrapped in an ERPException.
     */
    @Override
    public Solution loadSolution(String solutionName) {
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        if (solutionDefinition == null) {
            throw new ERPException(ERPExceptionType.WARN, String.format("方案%s定义不存在", solutionName));
        }
        log.info(String.format("开始加载%s方案...", solutionName));
        // Saves the thread's context loader so the finally block can restore it whether loading
        // succeeds or throws.
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
            // The app layer loader stays the context loader while the binary loads, while the
            // model loads and while the class is built.
            Thread.currentThread().setContextClassLoader(solutionLayerClassLoader);
            //加载此方案的二进制
            ObjectContainer.getInstance(DravedorBinaryLoader.class).loadSolutionBinary(solutionName);
            //加载方案的元模型
            loadSolutionModel(solutionName);
            //实例化方案的实现类
            String solutionClassFullName = solutionDefinition.getSolutionClass();
            log.info(String.format("构造%s方案的实现类：%s", solutionDefinition.getSolutionName(), solutionClassFullName));
            try {
                // The class is looked up through the loader kept under this solution's name, not
                // through the app layer loader itself, and only after the binary and model have
                // loaded.
                LayerAppClassLoader solutionClassLoader = solutionLayerClassLoader.getAppClassLoader(solutionDefinition.getSolutionName());
                Class<? extends Solution> solutionClass = (Class<? extends Solution>) solutionClassLoader.loadClass(solutionClassFullName);
                // The definition is set after construction, so a constructor cannot see it.
                Solution solution = solutionClass.newInstance();
                solution.setSolutionDefination(solutionDefinition);
                return solution;
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ERPException(String.format("构建方案%s实例对象%s错误", solutionName, solutionDefinition.getSolutionClass()), e);
            }
        } finally {
            Thread.currentThread().setContextClassLoader(contextClassLoader);
        }
    }

    protected void loadSolutionCode(String solutionName) {
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
        File solutionJarsDir = new File(solutionDefinition.getSolutionBinaryDir());
        LayerAppClassLoader solutionClassLoader = new LayerAppClassLoader(solutionLayerClassLoader, solutionDefinition.getSolutionName());
        solutionLayerClassLoader.addAppClassLoader(solutionClassLoader);
        try {
            log.info(String.format("加载%s方案的依赖的Jar包", solutionDefinition.getSolutionName()));
            File solutionLibDir = new File(solutionJarsDir, "/lib");
            File[] jarFiles = solutionLibDir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Only regular files whose names end in lowercase .jar are accepted.
                    if (file.isFile() && file.getName().endsWith(".jar")) {
                        return true;
                    }
                    return false;
                }
            });
            // listFiles returns null when the lib folder is missing or unreadable, which counts as
            // zero jars rather than an error.
            if (jarFiles != null) {
                for (File jar : jarFiles) {
                    solutionClassLoader.addRepository(jar.toURI().toURL().toString());
                }
            }
            log.info(String.format("%s方案共加载了%s个依赖的Jar包", solutionDefinition.getSolutionName(), jarFiles == null ? 0 : jarFiles.length));
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案依赖的JAR包失败！", solutionDefinition.getSolutionName()), e);
        }
        try {
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                File classesDir = new File(solutionDefinition.getSolutionBinaryDir(), "classes");
                // In Source mode a missing classes folder stops loading with an ERROR. The loader
                // stays registered, along with any lib jars already added.
                if (!classesDir.exists() || !classesDir.isDirectory()) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s为源码形式部署，不存在编译输出目录layerclasses", solutionDefinition.getSolutionName()));
                }
                log.info(String.format("加载%s方案的字节码%s", solutionDefinition.getSolutionName(), classesDir.getAbsolutePath()));
                solutionClassLoader.addRepository(classesDir.toURI().toURL().toString());
            } else if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
                String solutionJar = new StringBuilder().append(solutionDefinition.getSolutionName()).append(".jar").toString();
                log.info(String.format("加载%s方案的Jar包%s", solutionDefinition.getSolutionName(), solutionJar));
                File solutionJarFile = new File(solutionJarsDir, solutionJar);
                solutionClassLoader.addRepository(solutionJarFile.toURI().toURL().toString());
            }
        } catch (MalformedURLException e) {
            throw new ERPException(String.format("加载%s方案的JAR包失败！", solutionDefinition.getSolutionName()), e);
        }
    }

    /**
     * Gathers the definition's entity files type by type into one list and passes it to GOTManager
     * in a single call. Within each type, order follows the map returned by getEntityFiles.
     */
    protected void loadSolutionModel(String solutionName) {
        List<File> entityFiles = new ArrayList<File>();
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        //1\收集方案的枚举定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.Enum).values());
        //2\收集方案的数据类型定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.DataType).values());
        //3\收集方案的表定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.Table).values());
        //4\收集方案的表单定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.Form).values());
        //5\收集方案的菜单项定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.MenuItem).values());
        //6\收集方案的菜单定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.Menu).values());
        //7\收集方案的类定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.Class).values());
        //8\收集方案的报表定义
        entityFiles.addAll(solutionDefinition.getEntityFiles(EntityType.Report).values());
        //9\加载收集完的方案模型
        ObjectContainer.getInstance(GOTManager.class).loadEntitys(entityFiles);
    }

    /**
     * Unloads the model before the code. A name with no definition throws before anything is
     * touched.
     */
    @Override
    public void unloadSolution(String solutionName) {
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        if (!solutionDefinitionManager.solutionExists(solutionName)) {
            throw new ERPException(String.format("方案%s定义不存在", solutionName));
        }
        //1、卸载方案元模型
        unloadSolutionModel(solutionName);
        //2、卸载方案字节码
        unloadSolutionCode(solutionName);
    }

    /**
     * Runs in two passes. First it collects, per type, the ids this solution owns in the app layer
     * and unloads them from GOTManager. Then it deletes matching XML files under the app layer
     * model dir. The second pass matches each file by the id and modifiedLayer attributes on its
     * root element, not by the ids from the first pass.
     */
    protected void unloadSolutionModel(final String solutionName) {
        Map<EntityType, Set<String>> unloadEntitys = new HashMap<EntityType, Set<String>>();
        GOTManager entityManager = ObjectContainer.getInstance(GOTManager.class);
        // A type with no matches still gets an empty set, so unloadEntitys always receives all
        // eight types.
        unloadEntitys.put(EntityType.Class, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.Class)));
        unloadEntitys.put(EntityType.Enum, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.Enum)));
        unloadEntitys.put(EntityType.DataType, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.DataType)));
        unloadEntitys.put(EntityType.Table, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.Table)));
        unloadEntitys.put(EntityType.Form, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.Form)));
        unloadEntitys.put(EntityType.MenuItem, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.MenuItem)));
        unloadEntitys.put(EntityType.Menu, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.Menu)));
        unloadEntitys.put(EntityType.Report, filterSolutionEntity(solutionName, entityManager.getEntitys(EntityType.Report)));
        ObjectContainer.getInstance(GOTManager.class).unloadEntitys(unloadEntitys);
        LayerDefination appLayerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("app");
        FileFilter filter = new FileFilter() {
            SAXReader reader = new SAXReader();

            {
                //禁止解析外部实体
                try {
                    // If the parser rejects one of these features, a warning is logged and the
                    // features after it are not set.
                    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                } catch (SAXException e) {
                    log.warn("XML解析器不支持禁用外部实体", e);
                }
            }

            @Override
            public boolean accept(File file) {
                // Only readable regular .xml files are parsed. A file that fails to parse aborts
                // the rest of the unload with an ERROR ERPException.
                if (file.isFile() && file.getName().endsWith(".xml") && file.canRead()) {
                    try {
                        Element entity = reader.read(file).getRootElement();
                        // Same rule as filterSolutionEntity: id starting with the solution name
                        // and a dot, and modifiedLayer "app".
                        if (entity.attributeValue("id").startsWith(solutionName + ".") && "app".equals(entity.attributeValue("modifiedLayer"))) {
                            file.delete();
                        }
                    } catch (DocumentException e) {
                        throw new ERPException(ERPExceptionType.ERROR, String.format("解析GOT实体节点XML错误：%s", file.getName()), e);
                    }
                }
                // Always returns false, so listFiles returns an empty array. The filter is used
                // only for the deletions it makes while listing.
                return false;
            }
        };
        // Ten folders are scanned, including maps and queries, which have no counterpart in the
        // first pass. Only files directly in each folder are checked, and a folder that does not
        // exist makes listFiles return null, which is ignored.
        new File(appLayerDefination.getLayerModelDir(), "got/classes").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/datadictionary/datatypes").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/datadictionary/enums").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/datadictionary/maps").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/datadictionary/tables").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/forms").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/menuitems").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/menus").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/queries").listFiles(filter);
        new File(appLayerDefination.getLayerModelDir(), "got/reports").listFiles(filter);
    }

    /**
     * Returns the distinct ids of entities whose id starts with the solution name and a dot, e.g.
     * "demo.10000001", and whose modified layer is "app". Returns an empty set when none match.
     */
    private Set<String> filterSolutionEntity(String solutionName, Collection<GOT_Entity> entitys) {
        Set<String> entityIds = new HashSet<String>();
        for (GOT_Entity entity : entitys) {
            // The dot keeps solution demo from matching ids such as demo2.1 or demox.
            if (entity.getId().startsWith(solutionName + ".")) {
                if ("app".equals(entity.getModifiedLayer()) && !entityIds.contains(entity.getId())) {
                    entityIds.add(entity.getId());
                }
            }
        }
        return entityIds;
    }

    /**
     * Detaches the solution's loader from the app layer loader and hands it to
     * ObjectContainer.clear. The Solution object itself is not touched here.
     */
    protected void unloadSolutionCode(String solutionName) {
        LayerClassLoader solutionLayerClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app");
        LayerAppClassLoader appClassLoader = solutionLayerClassLoader.removeAppClassLoader(solutionName);
        ObjectContainer.clear(appClassLoader);
    }

    /**
     * Reloads only the model. It removes the solution's app-layer entities and files, runs
     * SolutionAggregator for the definition against the app layer model dir, then loads the entity
     * files again. The class loader and any Solution instance are left as they are. This method
     * does not check that the definition exists.
     */
    @Override
    public void reloadSolutionModel(String solutionName) {
        unloadSolutionModel(solutionName);
        SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(solutionName);
        LayerDefination defination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer("app");
        ObjectContainer.getInstance(SolutionAggregator.class).aggregateSolution(solutionDefinition, defination.getLayerModelDir());
        loadSolutionModel(solutionName);
    }
}
