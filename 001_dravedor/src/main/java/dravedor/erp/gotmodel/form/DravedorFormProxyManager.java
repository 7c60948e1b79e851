/*
 * Registry contract for form proxies keyed by name, with lookup of the proxies that apply to a
 * given form.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.gotmodel.gotnode.GOT_Form;

import java.util.List;
import java.util.Objects;

/**
 * @desc Form代理管理
 */
public interface DravedorFormProxyManager
{
    /**
     * Keys by the proxy's class name, so two instances of one class share a key.
     */
    default void addProxy(DravedorFormProxy proxy)
    {
        Objects.requireNonNull(proxy, "DravedorFormProxy实例不允许为空");
        this.addProxy(proxy.getClass().getName(), proxy);
    }

    void addProxy(String key, DravedorFormProxy proxy);

    List<DravedorFormProxy> getProxys(GOT_Form formEntity);

    void removeProxy(String key);
}
