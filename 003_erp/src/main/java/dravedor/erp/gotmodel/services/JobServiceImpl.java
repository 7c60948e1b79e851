/*
 * Discovers, describes and runs job classes that extend DravedorJob. jobs() walks the layer chain
 * through getJobBasePackage, scans each job package on the classpath, instantiates the visible
 * jobs and returns their display names sorted. jobDeclaration and execute take such a display
 * name, map it back to a class name with getJobClassName, and use reflection to describe or invoke
 * its public execute method. The naming in jobs and the parsing in getJobClassName must therefore
 * stay in step. Nothing is cached; every call rescans or reloads.
 */
package dravedor.erp.gotmodel.services;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.form.clipboard.Clipboard;
import dravedor.erp.gotmodel.job.DravedorJob;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.util.ClassUtils;

// 服务定义
public class JobServiceImpl implements JobService
{
	private Logger log = Logger.getLogger(JobServiceImpl.class);
	
	/**
	 * Builds a map with paramType, returnType and, when available, the four description keys
	 * filled by fetchDescription.
	 */
	@Override
	public Map<String, Object> jobDeclaration(String jobName)
	{
		Class<?> cls = null;
		String clsName = getJobClassName(jobName);
		// Classes are loaded through the thread's context class loader here and in execute,
		// whereas jobs() uses the current layer's class loader.
		try
		{
			// 使用当前线程的上下文ClassLoader加载Job类
			cls = Thread.currentThread().getContextClassLoader().loadClass(clsName);
		}
		catch (ClassNotFoundException e)
		{
			// Returns null, not an exception, when the class is missing, is not a DravedorJob, or
			// has no public execute method.
			return null;
		}
		
		if (!DravedorJob.class.isAssignableFrom(cls))
			return null;
		
		// getMethods includes inherited public methods in an unspecified order, so with several
		// execute overloads the one described is not fixed; execute() picks its overload by
		// argType instead.
		Method[] methods = cls.getMethods();
		Method method = null;
		for (Method md : methods)
		{
			if (Modifier.isPublic(md.getModifiers()) && md.getName().equals("execute"))
			{
				method = md; // 取到第一个public的execute方法即可
				break;
			}
		}
		if (method == null)
			return null;
		
		Map<String, Object> map = new HashMap<String, Object>();
		
		// 设置Description
		fetchDescription(cls, map);
		
		// paramType mirrors the argType strings that execute accepts: null for no argument,
		// String, Map or List for one argument of exactly that type, and unsupported for any other
		// type or more than one parameter. A parameter declared as HashMap counts as unsupported
		// because equals is used, not isAssignableFrom.
		Class<?>[] clsParams = method.getParameterTypes();
		if (clsParams == null || clsParams.length == 0)
		{
			map.put("paramType", null);
		}
		else if (clsParams.length == 1)
		{
			Class<?> clsParam = clsParams[0];
			if (clsParam.equals(String.class))
				map.put("paramType", "String");
			else if (clsParam.equals(Map.class))
				map.put("paramType", "Map");
			else if (clsParam.equals(List.class))
				map.put("paramType", "List");
			else
				map.put("paramType", "unsupported");
		}
		else
		{
			map.put("paramType", "unsupported");
		}
		
		// Other return types are given by simple name, so a job returning java.util.Date yields
		// Date.
		Class<?> clsReturn = method.getReturnType();
		if (clsReturn.equals(void.class))
			map.put("returnType", "void");
		else if (clsReturn.equals(Clipboard.class))
			map.put("returnType", "Clipboard");
		else
			map.put("returnType", clsReturn.getSimpleName());
		
		return map;
	}
	
	/**
	 * 设置Description
	 */
	private void fetchDescription(Class<?> cls, Map<String, Object> map)
	{
		try
		{
			// Needs a public no-argument constructor. The four methods are read in order, and any
			// failure silently stops the rest, so if paramDescription is missing only
			// jobDescription ends up in the map.
			Object obj = cls.newInstance();
			
			String methodName = "jobDescription";
			Method method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
			
			methodName = "paramDescription";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
			
			methodName = "returnDescription";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
			
			methodName = "paramClipboard";
			method = cls.getMethod(methodName);
			map.put(methodName, method.invoke(obj));
		}
		catch (Exception e)
		{
			// do nothing; 这里catch了不做处理！！！
		}
	}
	
	@Override
	public List<Map<String, String>> jobs()
	{
		try
		{
			Set<String> basePackages = getJobBasePackage();
			if (basePackages.isEmpty())
				return Collections.emptyList();
			
			List<Map<String, String>> jobs = new ArrayList<Map<String, String>>();
			
			for (String basePackage : basePackages)
			{
				// 搜索基础包下的所有class
				String packageSearchPath = new StringBuilder("classpath*:").append(
						ClassUtils.convertClassNameToResourcePath(basePackage)).append("/*.class").toString();
	
				PathMatchingResourcePatternResolver patternResolver = new PathMatchingResourcePatternResolver(Thread
						.currentThread().getContextClassLoader());
				Resource[] resources = patternResolver.getResources(packageSearchPath);
				SimpleMetadataReaderFactory metadataReaderFactory = new SimpleMetadataReaderFactory(patternResolver);
	
				for (Resource resource : resources)
				{
					if (resource.isReadable())
					{
						MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
						String className = metadataReader.getClassMetadata().getClassName();
						
						// 使用当前层的ClassLoader加载，加载失败时输出警告日志并继续
						Class<?> clazz = null;
						try
						{
							// A class that fails to load is logged and skipped, so one broken
							// class does not stop the listing.
							clazz = ObjectContainer.getInstance(ClassLoaderManager.class).getCurrentLayerClassLoader().loadClass(className);
						}
						catch (Exception e)
						{
							log.warn(String.format("加载Job【%s】异常", className), e);
							continue;
						}
						
						if (clazz != null && DravedorJob.class.isAssignableFrom(clazz))
						{
							try
							{
								// Only a missing no-argument constructor is handled per job here;
								// a missing visible or jobDescription method, or an exception
								// thrown inside the constructor or those methods, escapes to the
								// outer catch and fails the whole listing with an ERPException.
								Object obj = null;
								try
								{
									Constructor<?> constructor = clazz.getConstructor();
									obj = constructor.newInstance();
								}
								catch (NoSuchMethodException e)
								{
									log.warn(String.format("Job【%s】缺少无参构造函数，实例构造失败",clazz.getName()), e);
								}
								
								if(obj != null)
								{
								   // Jobs whose visible() returns false are built but left out of
								   // the list.
								   boolean visible = (Boolean)clazz.getMethod("visible").invoke(obj);
								   if(visible)
								   {
									   Map<String, String> jobInfo = new HashMap<String, String>();
									   // 规则是：如果是框架内核的Layer，不带解决方案的名称，否则需要解决方案在名称前面
									   String jobClassFullName = clazz.getName();
									   // Example: "dravedor.erp.layers.framework.jobs.Foo" gives
									   // prefix "dravedor.erp" and layer "framework", so the name is
									   // "framework.Foo". "solution.layers.xxx.jobs.HelloWorld"
									   // gives "solution.xxx.HelloWorld". execute parses these
									   // names back, so both rules must change together.
									   String packagePrefix = jobClassFullName.substring(0, jobClassFullName.indexOf(".layers."));
									   String layerName = jobClassFullName.substring(packagePrefix.length() + ".layers.".length(), jobClassFullName.indexOf(".", packagePrefix.length() + ".layers.".length()));
									   String jobName = "";
									   // Only the dravedor.erp.layers. prefix is dropped; any
									   // other prefix is kept, which gives three or more segments
									   // that getJobClassName treats as a solution job.
									   if(jobClassFullName.startsWith("dravedor.erp.layers."))
										   jobName = String.format("%s.%s", layerName,clazz.getSimpleName() );
									  else
										   jobName = String.format("%s.%s.%s", packagePrefix,layerName,clazz.getSimpleName() );
									   
									   jobInfo.put("jobName", jobName);
									   jobInfo.put("jobDescription", (String)clazz.getMethod("jobDescription").invoke(obj));
									   jobs.add(jobInfo);
								   }
								}
							}
							catch (InstantiationException | IllegalAccessException e)
							{
								log.warn(String.format("获取Job信息错误：%s", clazz.getSimpleName()), e);
							}
						}
					}
				}
			}
	
			// Sorting by segment count first puts two-segment framework jobs ahead of solution
			// jobs: framework.Zed comes before aaa.app.Job even though a sorts before f.
			Collections.sort(jobs, new Comparator<Map<String, String>>()
			{
				@Override
				public int compare(Map<String, String> o1, Map<String, String> o2)
				{
					// 先按名称中“.”分隔的段数升序排序，段数相同时按字符串比较
					String jobName1 = o1.get("jobName");
					String jobName2 = o2.get("jobName");
					
					if (jobName1.split("\\.").length != jobName2.split("\\.").length)
						return jobName1.split("\\.").length - jobName2.split("\\.").length;
			        return jobName1.compareTo(jobName2);
				}
			});
	
			return jobs;
		}
		catch (IOException e)
		{
			throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
		}
		catch (Exception e)
		{
			throw new ERPException(ERPExceptionType.ERROR, "获取Job列表失败", e);
		}
	}

	/**
	 * Turns a name listed by jobs() back into the job's class name.
	 */
	private String getJobClassName(String jobName)
	{
		// jobName 有两种情况，带方案名称的和不带方案名称的，不带方案名称的是在框架层
		String[] segments = jobName.split("\\.");
		String jobClassName = null;
		// Two segments mean a framework-layer job, for example framework.Foo becomes
		// dravedor.erp.layers.framework.jobs.Foo.
		if (segments.length == 2) // 则用Framework下的类（框架层）
			jobClassName = String.format("%s%s.jobs.%s","dravedor.erp.layers.",segments[0],segments[1]);
		else // 例如 solution.xxx.HelloWorld ===> solution.layers.xxx.jobs.HelloWorld
		{
			// Everything before the second-to-last dot is the solution package: for
			// a.b.xxx.HelloWorld the inner lastIndexOf finds the dot before xxx, so solutionName
			// is a.b and the class is a.b.layers.xxx.jobs.HelloWorld.
			String solutionName = jobName.substring(0, jobName.lastIndexOf(".", jobName.lastIndexOf(".") - 1));
			jobClassName = String.format("%s.layers.%s.jobs.%s",solutionName, segments[segments.length - 2], segments[segments.length - 1]);
		}
		return jobClassName;
	}

	@Override
	public Object execute(String jobName, String argType, Object argValue)
	{
		String jobClassName = getJobClassName(jobName);
		
		try
		{
			Class<?> jobClasss = Thread.currentThread().getContextClassLoader().loadClass(jobClassName);
			if (!DravedorJob.class.isAssignableFrom(jobClasss))
				throw new ERPException(ERPExceptionType.ERROR, "无效的Job: " + jobName);
			
			Class<?> clsArgType = null;
			// A null argType calls the no-argument execute on a fresh instance, and argValue is
			// ignored.
			if (argType == null)
			{
				Method method = jobClasss.getMethod("execute");
				return method.invoke(jobClasss.newInstance());
			}
			// argType != null
			if ("String".equals(argType))
				clsArgType = String.class;
			else if ("Map".equals(argType))
				clsArgType = Map.class;
			else if ("List".equals(argType))
				clsArgType = List.class;
			// The overload is chosen by the exact declared parameter type named by argType
			// (String, Map or List), the same names jobDeclaration reports as paramType; each call
			// gets a new job instance.
			Method method = jobClasss.getMethod("execute", clsArgType);
			return method.invoke(jobClasss.newInstance(), argValue);
		}
		catch (Exception e)
		{
			// An ERPException thrown inside the job arrives wrapped in InvocationTargetException,
			// and unwrapping it lets callers see the job's own message and type. Other job
			// exceptions are wrapped, and loading or reflection failures get a message naming the
			// remote call.
			if (e instanceof ERPException)
				throw (ERPException) e;
			else if (e instanceof InvocationTargetException)
			{
				if (((InvocationTargetException) e).getTargetException() instanceof ERPException)
					throw (ERPException) ((InvocationTargetException) e).getTargetException();
				else
					throw new ERPException(ERPExceptionType.ERROR, e);
			}
			else
				throw new ERPException(ERPExceptionType.ERROR, "调用远程方法出错: " + e.getMessage(), e);
		}
	}
	
	private Set<String> getJobBasePackage()
	{
		Set<String> basePackages = new HashSet<String>();
		
		// 可能有多个方案，每个方案下都可能定义Job，展示时需要一起展示
		
		// 获取当前层，多个层时，需要一直往下找
		LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
		LayerDefination layer = layerDefinationManager.getCurrentLayer();
		// Walks from the current layer down through getLowerLayer until the sentinel. The app and
		// ext layers contribute one package per Source-mode solution or extension, such as
		// sol.layers.app.jobs for a solution named sol; any other layer contributes
		// dravedor.erp.layers.<name>.jobs only when the layer itself is in Source mode.
		while (true)
		{
			if ("app".equals(layer.getLayerName()))
			{
				List<SolutionDefinition> solutions = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolutions();
				for (SolutionDefinition solutionDefinition : solutions)
				{
					if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source)
					{
						String solutionName = solutionDefinition.getSolutionName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionName, "app");
						basePackages.add(basePackage);
					}
				}
			}
			else if ("ext".equals(layer.getLayerName()))
			{
				List<SolutionExtensionDefinition> solutionExtensions = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtensions();
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensions)
				{
					if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
					{
						String solutionName = solutionExtensionDefinition.getSolutionDefinition().getSolutionName();
						String basePackage = String.format("%s.layers.%s.jobs", solutionName, "ext");
						basePackages.add(basePackage);
					}
				}
			}
			else if (layer.getDeploymentMode() == LayerDeploymentMode.Source)
			{
				String basePackage = new StringBuilder("dravedor.erp.layers.").append(layer.getLayerName()).append(".jobs").toString(); // 比如gongqi.erp.layers.framework.jobs
				basePackages.add(basePackage);
			}
			
			// "Dravedor_ERP_No_More_Layer" marks the bottom layer and ends the walk.
			if (layer.getLowerLayer().equals("Dravedor_ERP_No_More_Layer"))
				break;
			else
				layer = layerDefinationManager.getLayer(layer.getLowerLayer());
		}
		
		return basePackages;
	}
}
