/*
 * Keeps form proxies in a concurrent map keyed by name and, for a form, returns those that both
 * pass a layer and solution check and report supports as true. Forms created in the app, ext or
 * plg layer only get proxies loaded by a LayerAppClassLoader of the same solution; other forms and
 * proxies from other class loaders rely on supports alone. Plugin forms are mapped to their
 * solution through SolutionPluginDefinitionManager.
 */
package dravedor.erp.gotmodel.form;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class DravedorFormProxyManagerImpl implements DravedorFormProxyManager
{
    private static final Logger logger = Logger.getLogger(DravedorFormProxyManagerImpl.class);
    
    /**
     * Concurrent map, so proxies may be added or removed while another thread is selecting them.
     */
    private Map<String, DravedorFormProxy> proxies;

    {
        this.proxies = new ConcurrentHashMap<>();
    }

    /**
     * put replaces any proxy already stored under the same key; null key or proxy throws.
     */
    @Override
    public void addProxy(String key, DravedorFormProxy proxy)
    {
        Objects.requireNonNull(key, "DravedorFormProxy实例名称不允许为空");
        Objects.requireNonNull(proxy, "DravedorFormProxy实例不允许为空");

        this.proxies.put(key, proxy);
    }

    @Override
    public List<DravedorFormProxy> getProxys(GOT_Form formEntity)
    {
        Objects.requireNonNull(formEntity, "GOT_Form不允许为空");

        // The result order follows the map's value iteration, which ConcurrentHashMap does not
        // define, so callers should not rely on proxy order.
        List<DravedorFormProxy> proxies = this.proxies.values().stream()
                .filter(proxy -> 
                {
                    // Forms outside the app, plg and ext layers skip the solution check entirely.
                    if (!"app".equals(formEntity.getCreatedLayer()) && !"plg".equals(formEntity.getCreatedLayer()) && !"ext".equals(formEntity.getCreatedLayer()))
                    {
                        return proxy.supports(formEntity);
                    }

                    ClassLoader proxyClassLoader = proxy.getClass().getClassLoader();
                    // Proxies not loaded by a layer class loader carry no solution, so they are
                    // offered to forms of any layer.
                    if (!(proxyClassLoader instanceof LayerAppClassLoader))
                    {
                        return proxy.supports(formEntity);
                    }

                    if ("app".equals(formEntity.getCreatedLayer()) || "ext".equals(formEntity.getCreatedLayer()))
                    {
                        // The solution name is the form id up to its last dot, e.g. id
                        // "sales.OrderForm" gives "sales"; an id with no dot makes lastIndexOf
                        // return -1 and substring throw.
                        String solutionName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
                        if (!solutionName.equals(((LayerAppClassLoader) proxyClassLoader).getSolutionName()))
                        {
                            return false;
                        }
                        else
                        {
                            return proxy.supports(formEntity);
                        }
                    }
                    else // plg
                    {
                        // For plugin-layer forms the same prefix names a solution plugin, whose
                        // definition supplies the solution to compare with the proxy's class
                        // loader.
                        String solutionPluginName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
                        SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
                        SolutionPluginDefinition solutionPluginDefinition = solutionPluginDefinitionManager.getSolutionPlugin(solutionPluginName);
                        if (solutionPluginDefinition == null)
                        {
                            // A missing plugin definition is logged and the proxy is excluded
                            // rather than failing the whole lookup.
                            logger.warn(String.format("Form实体%s为插件层创建，对应插件定义未找到", formEntity.getId()));
                            return false;
                        }
                        if (!solutionPluginDefinition.getSolutionName().equals(((LayerAppClassLoader) proxyClassLoader).getSolutionName()))
                        {
                            return false;
                        }
                        else
                        {
                            return proxy.supports(formEntity);
                        }
                    }
                })
                .collect(Collectors.toList());
        // Returned wrapped as unmodifiable, so callers cannot alter the selected list.
        return Collections.unmodifiableList(proxies);
    }

    @Override
    public void removeProxy(String key)
    {
        // Removing a key that is not present leaves the map unchanged.
        this.proxies.remove(key);
    }
}
