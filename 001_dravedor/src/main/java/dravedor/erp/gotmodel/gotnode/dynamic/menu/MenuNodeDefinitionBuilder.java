/*
 * Base of the fluent builders that inject a new node into an existing app-layer menu. The
 * constructor validates the menu and node name, and walks the call stack to find the injecting
 * solution. It derives a repeatable node id and reflectively creates the definition type taken
 * from the subclass's generic superclass. Setters fill properties, location and replacement, each
 * returning the builder cast to R, and register() hands the definition to MenuRegistry.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.menu;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Menu;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;
import dravedor.erp.gotmodel.gotnode.dynamic.MenuRegistry;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 菜单节点定义构造器基类
 *
 */
abstract class MenuNodeDefinitionBuilder<T extends BaseMenuNodeDefinition, R> {
    private static final dravedor.erp.framework.logging.Logger logger = Logger.getLogger(MenuNodeDefinitionBuilder.class);
    protected String menuId;
    protected T menuNodeDefinition;

    /**
     * Checks run in this order: blank menu id (NullPointerException), unknown menu or a menu whose
     * creating layer is not at level 4 (IllegalArgumentException), blank node name, then a name
     * already used in that menu; only after that is the stack inspected.
     */
    protected MenuNodeDefinitionBuilder(String menuId, String menuNodeName) {
        if (StringUtils.isBlank(menuId))
            throw new NullPointerException("MenuId不允许为空");

        GOT_Menu menuEntity = ObjectContainer.getInstance(GOTManager.class).getMenu(menuId);
        if (menuEntity == null)
            throw new IllegalArgumentException(String.format("无效的MenuId：%s", menuId));

        if (ObjectContainer.getInstance(LayerDefinationManager.class)
                .getLayerLevel(menuEntity.getCreatedLayer()) != 4)
            throw new IllegalArgumentException(String.format("目标Menu【%s】非%s层实体，不允许动态注入菜单项", menuId, "app"));

        if (StringUtils.isBlank(menuNodeName))
            throw new NullPointerException("MenuNode名称不允许为空");

        GOT_Menu.MenuNode menuNode = menuEntity.getMenuNodeByName(menuNodeName);
        if (menuNode != null)
            throw new IllegalArgumentException(String.format("无效的菜单项名称%s，Menu【%s】已存在重复名称的菜单项", menuNodeName, menuId));

        //遍历调用栈，查找发起注入的解决方案
        String solutionName = null;
        // A fresh exception's stack trace lists this constructor first and then each caller
        // outward, so the first frame that qualifies is the nearest injecting code.
        StackTraceElement[] invokerStackTrace = new Exception().getStackTrace();
        for (StackTraceElement stackTraceElement : invokerStackTrace) {
            // Only frames whose class name ends with its source file's base name count, e.g.
            // a.b.OrderPlugin from OrderPlugin.java; a nested class such as a.b.OrderPlugin$1 does
            // not match.
            if (stackTraceElement.getClassName().endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
                try {
                    Class clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
                    // A SolutionPlugin loaded by an app class loader under the plg layer names its
                    // solution through its plugin definition; a Solution under the app layer is
                    // itself the solution, named by its app name.
                    if (SolutionPlugin.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
                        LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
                        if (appClassLoader.getParent() instanceof LayerClassLoader) {
                            LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
                            if ("plg".equals(layerClassLoader.getLayerName())) {
                                String solutionPluginName = appClassLoader.getAppName();
                                SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                                solutionName = solutionPluginDefinition.getSolutionName();
                                break;
                            }
                        }
                    } else if (Solution.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
                        LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
                        if (appClassLoader.getParent() instanceof LayerClassLoader) {
                            LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
                            if ("app".equals(layerClassLoader.getLayerName())) {
                                solutionName = appClassLoader.getAppName();
                                break;
                            }
                        }
                    }
                } catch (ClassNotFoundException e) {
                    logger.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
                }
            }
        }

        // If no frame qualifies, the builder was not created from plugin or solution code, and
        // this is reported as injecting at the wrong time.
        if (solutionName == null)
            throw new ERPException(ERPExceptionType.ERROR, "菜单项注入时机错误，仅支持应用插件初始化时进行注入");

        //构造MenuNodeDefinition实例
        Class clazz = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            Constructor constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
            // The id depends only on the solution and node name, so the same pair gives the same
            // id on each run; e.g. if the hex digest's hashCode were -123, the id would be "5123".
            String digestHex = DigestUtils.sha512Hex(String.format("%s:%s", solutionName, menuNodeName));
            String menuNodeId = "5" + Math.abs(digestHex.hashCode());
            this.menuNodeDefinition = (T) constructor.newInstance(menuId, menuNodeId, menuNodeName);
            this.menuNodeDefinition.setSolutionName(solutionName);
        } catch (NoSuchMethodException | SecurityException
                | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("构造%s类型MenuNodeDefinition实例错误", clazz.getSimpleName()), e);
        }

        this.menuId = menuId;
    }

    /**
     * 指定菜单项标签
     *
     * @param labelText 标签文本
     * @return 菜单项定义构造器
     */
    @SuppressWarnings("unchecked")
    public R setLabel(String labelText) {
        return setProperty("Label", labelText);
    }

    /**
     * 指定菜单项所在位置
     *
     * @param parentMenuNodeId      父菜单项id
     * @param prevSiblingMenuNodeId 上一个同级菜单项id
     * @return 菜单项定义构造器
     */
    @SuppressWarnings("unchecked")
    public R setLocation(String parentMenuNodeId, String prevSiblingMenuNodeId) {
        this.menuNodeDefinition.setParentMenuNodeId(parentMenuNodeId);
        this.menuNodeDefinition.setPrevSiblingMenuNodeId(prevSiblingMenuNodeId);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    protected R setProperty(String name, String value) {
        GOTProperty labelProperty = this.menuNodeDefinition.getProperty(name);
        Objects.requireNonNull(labelProperty, String.format("%s类型MenuNode不存在%s属性", this.menuNodeDefinition.getMenuNodeType().name(), name));

        labelProperty.setValue(value);
        return (R) this;
    }

    @SuppressWarnings("unchecked")
    public R setReplaceTo(String menuRefMenuItemId) {
        GOT_Menu menu = ObjectContainer.getInstance(GOTManager.class).getMenu(this.menuId);
        GOT_Menu.MenuNode menuNode = menu.getMenuNode(menuRefMenuItemId);
        if (menuNode != null)
            this.menuNodeDefinition.setReplaceTo(menuRefMenuItemId);
        else
            logger.warn(String.format("Menu【id=%s】替换菜单项MenuRefMenuItem【id=%s】不存在", this.menuId, menuRefMenuItemId));
        return (R) this;
    }

    public String getMenuNodeId() {
        return this.menuNodeDefinition.getId();
    }

    /**
     * 生成定义实例后，结束构造方法调用链，并返回定义实例
     *
     * @return 菜单项定义
     */
    public T getDefinition() {
        return this.menuNodeDefinition;
    }

    /**
     * 注册菜单项定义
     */
    public void register() {
        ObjectContainer.getInstance(MenuRegistry.class).register(this.menuNodeDefinition);
    }
}
