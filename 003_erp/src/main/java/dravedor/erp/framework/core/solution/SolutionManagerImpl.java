/*
 * Keeps the live Solution object for each defined solution and drives their lifecycle: register
 * and initialize for all, and initialize, destroy or reload for one. The map is built lazily from
 * SolutionDefinitionManager on the first bulk call, using class loaders already registered under
 * the app layer loader. Work on a single solution goes through SolutionLoader, and destroying a
 * solution also cascades to its extensions.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SolutionManagerImpl implements SolutionManager {

    private static Logger log = Logger.getLogger(SolutionManagerImpl.class);

    /**
     * Keyed by solution name. Filled from the solution definitions by the first registerObjects or
     * initialize.
     */
    private Map<String, Solution> solutions;

    /**
     * Solutions are visited in HashMap order, which is not fixed. initialize is a separate pass
     * over the same map.
     */
    @Override
    public void registerObjects() {
        if (solutions == null) {
            loadSolutions();
        }
        Iterator<Map.Entry<String, Solution>> iterator = solutions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Solution> entry = iterator.next();
            Solution solution = entry.getValue();
            log.info(String.format("注册%s方案中的托管对象", entry.getKey()));
            solution.registerObjects();
        }
    }

    @Override
    public void initialize() {
        if (solutions == null) {
            loadSolutions();
        }
        Iterator<Map.Entry<String, Solution>> iterator = solutions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Solution> entry = iterator.next();
            Solution solution = entry.getValue();
            log.info(String.format("初始化%s方案", entry.getKey()));
            solution.initialize();
        }
    }

    /**
     * Loads the solution through SolutionLoader only when the map has no entry, then registers and
     * initializes it. Calling it for a solution that is already loaded runs both steps again. The
     * map must already exist from registerObjects or initialize.
     */
    @Override
    public void initializeSolution(String solutionName) {
        Solution solution = solutions.get(solutionName);
        if (solution == null) {
            solution = ObjectContainer.getInstance(SolutionLoader.class).loadSolution(solutionName);
            solutions.put(solutionName, solution);
        }
        log.info(String.format("注册%s方案扩展的托管对象", solutionName));
        solution.registerObjects();
        log.info(String.format("初始化%s方案", solutionName));
        solution.initialize();
    }

    @Override
    public void destroy() {
        // The values are copied to an array first because destroySolution removes map entries, and
        // iterating the live map would throw ConcurrentModificationException.
        for (Solution solution : solutions.values().toArray(new Solution[solutions.size()])) {
            destroySolution(solution.getSolutionName());
        }
    }

    /**
     * Returns silently for a name with no definition. Extensions stop first, then the destroy
     * event runs, the map entry is removed, and model and code are unloaded. The definition is
     * removed last because unloadSolution throws once it is gone.
     */
    @Override
    public void destroySolution(String solutionName) {
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        if (!solutionDefinitionManager.solutionExists(solutionName)) {
            return;
        }
        //若方案存在扩展，级联销毁方案的扩展
        SolutionExtensionDefinitionManager solutionExtensionDefinitionManager = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class);
        if (solutionExtensionDefinitionManager.solutionExtensionExists(solutionName)) {
            log.info(String.format("方案%s存在扩展，级联停止方案扩展", solutionName));
            ObjectContainer.getInstance(SolutionExtensionManager.class).destroySolutionExtension(solutionName);
        }
        Solution solution = solutions.get(solutionName);
        //触发方案销毁事件
        try {
            // An exception from destroy is only logged, and finally still removes the map entry so
            // the unload steps run.
            solution.destroy();
        } catch (Exception e) {
            log.warn(String.format("方案%s销毁事件执行异常", solutionName), e);
        } finally {
            solutions.remove(solutionName);
        }
        //销毁方案元模型，从ClassLoader中卸载
        SolutionLoader solutionLoader = ObjectContainer.getInstance(SolutionLoader.class);
        solutionLoader.unloadSolution(solutionName);
        //移除方案定义
        solutionDefinitionManager.removeSolution(solutionName);
    }

    @Override
    public Solution getSolution(String solutionName) {
        return solutions.get(solutionName);
    }

    /**
     * Only source-deployed solutions can be reloaded, and only their model is reloaded. Both
     * checks throw WARN ERPExceptions.
     */
    @Override
    public void reloadSolution(String solutionName) {
        SolutionDefinitionManager definitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        if (!definitionManager.solutionExists(solutionName)) {
            throw new ERPException(ERPExceptionType.WARN, String.format("重新加载方案错误：方案%s不存在", solutionName));
        }
        SolutionDefinition solutionDefinition = definitionManager.getSolution(solutionName);
        if (solutionDefinition.getDeploymentMode() != SolutionDeploymentMode.Source) {
            throw new ERPException(ERPExceptionType.WARN, String.format("重新加载方案错误：方案%s非源码形式部署", solutionName));
        }
        ObjectContainer.getInstance(SolutionLoader.class).reloadSolutionModel(solutionName);
    }

    /**
     * Assigns a fresh map, then adds one instance per definition, each built from its configured
     * class through that solution's loader. The first failure stops the loop with an ERPException.
     */
    private void loadSolutions() {
        solutions = new HashMap<String, Solution>();
        List<SolutionDefinition> solutionDefinitions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
        for (SolutionDefinition solutionDefinition : solutionDefinitions) {
            String solutionClassFullName = solutionDefinition.getSolutionClass();
            log.info(String.format("构造%s方案的实现类：%s", solutionDefinition.getSolutionName(), solutionClassFullName));
            try {
                LayerAppClassLoader solutionClassLoader = ObjectContainer.getInstance(ClassLoaderManager.class).getLayerClassLoader("app").getAppClassLoader(solutionDefinition.getSolutionName());
                Class<? extends Solution> solutionClass = (Class<? extends Solution>) solutionClassLoader.loadClass(solutionClassFullName);
                Solution solution = solutionClass.newInstance();
                solution.setSolutionDefination(solutionDefinition);
                solutions.put(solutionDefinition.getSolutionName(), solution);
            } catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                throw new ERPException(String.format("构建方案%s实例对象%s错误", solutionDefinition.getSolutionName(), solutionDefinition.getSolutionClass()), e);
            }
        }
    }
}
