/*
 * Runs every remote method marked for prefetch on a form and keeps the results, keyed by method
 * name, in one serializable object whose md5 lets callers detect changes. Both constructors walk
 * the FormObjectStandard's listRemoteMethods. One takes that object directly; the other reads it
 * from the global cache and fails if the form was not loaded there first. Any failure while
 * invoking a method aborts construction as an ERPException, so no partial result is returned.
 */
package dravedor.erp.gotmodel.form.load;

import dravedor.erp.framework.cache.CacheHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.MD5Helper;
import dravedor.erp.framework.tools.SerializeHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.datasource.FormDataSource;
import dravedor.erp.gotmodel.form.remote.CommandArgMethodInfo;
import dravedor.erp.gotmodel.form.remote.CommandResult;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FormPrefetchCommandResult implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public String md5;
	public Map<String,CommandResult> commandResults;
	
	public FormPrefetchCommandResult(String formId,FormObjectStandard formObjectStandard)
	{
		this.commandResults = new HashMap<String,CommandResult>();
		if(formObjectStandard.listRemoteMethods!=null)
		{
			for(CommandArgMethodInfo mi:formObjectStandard.listRemoteMethods)
			{
				if(!mi.prefetch)
				{
					continue;
				}
				try
				{
					DravedorForm wform = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
					Method method = mi.method;
					if(method==null)
					{
						// A method entry with no reflected Method still gets a key, mapped to
						// null, so the result lists it.
						this.commandResults.put(mi.methodName, null);
						continue;
					}
					int paraCount = method.getParameterTypes().length;
					// Every argument is passed as null; a primitive parameter therefore makes
					// invoke throw IllegalArgumentException, which the catch wraps.
					Object[] parms = new Object[paraCount];
					
					CommandResult commandResult = null;
					// A plain name such as "refresh" is invoked on the form itself; a dotted name
					// such as "ds1.refresh" is invoked on the data source named by the text before
					// the first dot.
					if(mi.methodName.indexOf(".")==-1)
					{
						commandResult = (CommandResult)method.invoke(wform, parms);
					}
					else
					{
						String[] arr = mi.methodName.split("[.]");
						FormDataSource dataSource = wform.formDataSource(arr[0]);
						commandResult = (CommandResult)method.invoke(dataSource, parms);
					}
					
					
					this.commandResults.put(mi.methodName, commandResult);
				}catch(Throwable t)
				{
					throw new ERPException(t);
				}
			}
		}
		this.calcMd5();
	}
	
	public FormPrefetchCommandResult(String formId)
	{
		// Requires the FormObjectStandard to be in the global cache under the form id; the loop
		// below repeats the other constructor step for step.
		FormObjectStandard formObjectStandard = (FormObjectStandard)CacheHelper.getGlobalCache(FormObjectStandard.class, formId);
		if(formObjectStandard==null)
		{
			throw new ERPException(ERPExceptionType.WARN, "form尚未初始化：" + formId);
		}
		
		this.commandResults = new HashMap<String,CommandResult>();
		if(formObjectStandard.listRemoteMethods!=null)
		{
			for(CommandArgMethodInfo mi:formObjectStandard.listRemoteMethods)
			{
				if(!mi.prefetch)
				{
					continue;
				}
				try
				{
					DravedorForm wform = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getFormById(formId);
					Method method = mi.method;
					if(method==null)
					{
						this.commandResults.put(mi.methodName, null);
						continue;
					}
					int paraCount = method.getParameterTypes().length;
					Object[] parms = new Object[paraCount];
					
					CommandResult commandResult = null;
					if(mi.methodName.indexOf(".")==-1)
					{
						commandResult = (CommandResult)method.invoke(wform, parms);
					}
					else
					{
						String[] arr = mi.methodName.split("[.]");
						FormDataSource dataSource = wform.formDataSource(arr[0]);
						commandResult = (CommandResult)method.invoke(dataSource, parms);
					}
					
					
					this.commandResults.put(mi.methodName, commandResult);
				}catch(Throwable t)
				{
					throw new ERPException(t);
				}
			}
		}
		this.calcMd5();
	}
	
	private void calcMd5()
	{
		byte[] bs = SerializeHelper.ObjectToByte(this);
		this.md5 = MD5Helper.md5Hex(bs);
	}
}
