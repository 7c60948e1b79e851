/*
 * Base for per-form hooks that react to form commands and return a CommandResult, plus a
 * per-thread ProxyContext holding a shared result object. supports decides whether a proxy applies
 * to a form; the hook methods default to returning null so subclasses override only those they
 * need.
 */
package dravedor.erp.gotmodel.form;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.GOT_Form;

/**
 * @desc DravedorFormProxy Form代理
 */
public abstract class DravedorFormProxy
{
    /**
     * Created only through getProxyContext, so each thread holds at most one instance, keyed by
     * this class's name.
     */
    public static final class ProxyContext
    {
        private CommandResult commandResult;

        private ProxyContext()
        {
            this.commandResult = new CommandResult();
        }

        public CommandResult getCommandResult()
        {
            return this.commandResult;
        }
    }

    /**
     * Lazily creates the context on first use in a thread and stores it in ThreadLocalManager, so
     * later calls on that thread return the same CommandResult instance.
     */
    public static final ProxyContext getProxyContext()
    {
        ProxyContext proxyContext = (ProxyContext) ThreadLocalManager.getProperty(ProxyContext.class.getName());
        if (proxyContext == null)
        {
            proxyContext = new ProxyContext();
            ThreadLocalManager.setProperty(ProxyContext.class.getName(), proxyContext);
        }
        return proxyContext;
    }

    // region Override
    protected abstract boolean supports(GOT_Form form);

    public CommandResult afterInit(GOT_Form formDesign, CommandArg commandArg)
    {
        return null;
    }

    public CommandResult radioItemSelect(GOT_Form.FormDesign.FormItem_Plugin radioPlugin, CommandArg commandArg)
    {
        return null;
    }

    public CommandResult activeRecord(GOT_Form.FormDataSourceRoot rootDs, CommandArg commandArg)
    {
        return null;
    }
    // endregion Override
}
