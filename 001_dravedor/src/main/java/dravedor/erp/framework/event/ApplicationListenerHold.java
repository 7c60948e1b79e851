/*
 * Wraps one ApplicationListener and decides which events it should receive. The constructor
 * resolves the event type from the listener's generic ApplicationListener parameter. supportEvent
 * first filters form events by the solution that created the form, then checks that the event's
 * runtime type fits the resolved type. getApplicationEventClass reports the raw class of that same
 * resolved type.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.event.form.FormEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.ResolvableType;

/**
 * 用于持有一个事件监听器
 */
public final class ApplicationListenerHold {
    private static Logger log = Logger.getLogger(ApplicationListenerHold.class);
    private ApplicationListener<?> listener;
    /**
     * Resolved generic argument of ApplicationListener; null when none could be resolved, in which
     * case supportEvent rejects every event.
     */
    private ResolvableType eventType;

    ApplicationListenerHold(ApplicationListener<?> listener) {
        this.listener = listener;
        this.eventType = resolveEventType(listener.getClass());
        // When the listener's own class yields no type, or only ApplicationEvent or a broader
        // type, the target class behind an AOP proxy is tried, since a proxy class may not carry
        // the generic parameter.
        if (this.eventType == null || this.eventType.isAssignableFrom(ResolvableType.forClass(ApplicationEvent.class))) {
            Class targetClass = AopUtils.getTargetClass(listener);
            if (targetClass != listener.getClass()) {
                eventType = resolveEventType(targetClass);
            }
        }
    }

    /**
     * 返回ApplicationListener 实例
     * @return ApplicationListener 实例
     */
    public ApplicationListener<?> getApplicationListener() {
        return this.listener;
    }

    /**
     * 返回ApplicationListener 监听的事件
     * @return ApplicationListener 监听的事件
     */
    public Class<? extends ApplicationEvent> getApplicationEventClass() {
        return (Class<? extends ApplicationEvent>) eventType.getRawClass();
    }

    /**
     * 判断该监听器是否响应给出的事件(event)
     * @param event 事件
     * @return -
     */
    public boolean supportEvent(ApplicationEvent event) {
        if (event == null) {
            return false;
        }
        if (eventType == null) {
            return false;
        }

        // Form events are filtered by origin: for forms created in the app, plg or ext layer, a
        // listener loaded by a LayerAppClassLoader only gets the event when its solution matches
        // the form's.
        if (event instanceof FormEvent) {
            GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(((FormEvent) event).getFormId());
            // 判断layer
            if ("app".equals(formEntity.getCreatedLayer()) || "plg".equals(formEntity.getCreatedLayer()) || "ext".equals(formEntity.getCreatedLayer())) {
                ClassLoader classLoader = this.listener.getClass().getClassLoader();
                if (classLoader instanceof LayerAppClassLoader) {
                    if ("app".equals(formEntity.getCreatedLayer()) || "ext".equals(formEntity.getCreatedLayer())) {
                        // 对应ERP自带方案，需要通过solutionName属性比对
                        String namespace = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
                        if (!namespace.equals(((LayerAppClassLoader) classLoader).getSolutionName())) {
                            return false;
                        }
                    } else {
                        // For plugin-layer forms the same prefix names a solution plugin, whose
                        // definition supplies the solution name to compare.
                        String solutionPluginName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
                        SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
                        if (pluginDefinition == null) {
                            log.warn(String.format("Form实体%s为插件层创建，对应插件定义未找到", formEntity.getId()));
                            return false;
                        } else if (!pluginDefinition.getSolutionName().equals(((LayerAppClassLoader) classLoader).getSolutionName())){
                            return false;
                        }
                    }
                }
            }
        }
        // Listeners that passed the solution check, or were never subject to it, get the event
        // when its runtime type is the resolved type or a subtype.
        return eventType.isAssignableFrom(ResolvableType.forInstance(event));
    }

    private ResolvableType resolveEventType(Class<?> listenerType) {
        ResolvableType resolvableType = ResolvableType.forClass(listenerType).as(ApplicationListener.class);
        // Without a resolvable generic parameter null is returned; otherwise the empty index array
        // selects the first generic argument, the event type.
        if (resolvableType != null && resolvableType.hasGenerics()) {
            return resolvableType.getGeneric(new int[0]);
        }
        return null;
    }
}
