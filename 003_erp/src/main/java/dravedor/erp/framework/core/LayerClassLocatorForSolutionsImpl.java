/*
 * Resolves a layered class from an entity name, an entity id or a full class name. Each lookup
 * builds a name pattern with %s in place of the layer segment, then tries layers from the current
 * one downward, following each layer's lower-layer link, until a class loads. Results are cached
 * in classMappings keyed by pattern, so the same class reached through any layer name shares one
 * entry. Entity-based lookups ask the GOT managers for the simple name, the solution flag and the
 * hosting solution before building the pattern. Every public method synchronizes on the instance,
 * and resetAll drops the cache.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 层类定位功能类。
 * <p>
 * 根据实体ID或层类全名称进行定位实体实现类（系统级实体类、方案及多栖公共实体类等）， 并缓存本次访问结果。
 */
class LayerClassLocatorForSolutionsImpl implements LayerClassLocator
{
	// 实体类填充Map, K：模式Class全名称（存在占位字符串），V：实体类
	private Map<String, Class<?>> classMappings = new HashMap<>();

	/**
	 * 构造函数。
	 */
	public LayerClassLocatorForSolutionsImpl()
	{
	}

	@Override
	public synchronized Class<?> getLayerClass(LayerClassType classType,
			String entityName)
	{
		// LayerClassType and EntityType must share constant names; valueOf throws
		// IllegalArgumentException for a name the other enum lacks.
		EntityType entityType = EntityType.valueOf(classType.toString());
		String name = entityName;

		// The prefix is stripped only for the GOT existence check, so DataType_Amount is looked up
		// as Amount; the simple name below still comes from the full entityName.
		if (entityType == EntityType.DataType
				&& entityName.startsWith("DataType_"))
		{
			name = entityName.substring("DataType_".length());
		}
		else if (entityType == EntityType.MenuItem
				&& entityName.startsWith("MenuItem_"))
		{
			name = entityName.substring("MenuItem_".length());
		}

		// The entity must exist in the GOT before any class name is built; if it is absent, a WARN
		// ERPException is thrown with the original entityName.
		if (ObjectContainer.getInstance(GOTManager.class).getEntityByName(
				entityType, name) == null)
		{
			throw new ERPException(ERPExceptionType.WARN, String.format(
					"GOT【%s】实体节点【%s】Class类不存在", entityType, entityName));
		}

		String solution = null;
		String entitySimpleName = ObjectContainer.getInstance(
				LayeredGOTEntityManager.class)
				.getEntitySimpleName(entityName);

		boolean isSolutionEntity = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class)
				.isSolutionEntityName(entityName);
		if (isSolutionEntity)
		{
			solution = ObjectContainer
					.getInstance(LayeredGOTEntityManager.class)
					.getEntityHostingSolutionByName(entityName);
		}

		String classFullNamePattern = getLayerClassFullNamePattern(
				LayerClassType.valueOf(entityType.toString()), entitySimpleName,
				isSolutionEntity, solution);

		// tryLoadLayerClass throws when no layer has the class, so failures are never cached and
		// are retried on every call.
		if (!classMappings.containsKey(classFullNamePattern))
		{
			Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
			classMappings.put(classFullNamePattern, layerClass);
		}

		return classMappings.get(classFullNamePattern);
	}

	@Override
	public synchronized Class<?> getLayerClass(String classFullName)
	{
		String classFullNamePattern = getLayerClassFullNamePattern(classFullName);

		if (!classMappings.containsKey(classFullNamePattern))
		{
			// The given name may carry any layer segment; dravedor.erp.layers.sys.tables.Cust and
			// dravedor.erp.layers.ent.tables.Cust both map to one pattern and one cache entry.
			Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
			classMappings.put(classFullNamePattern, layerClass);
		}

		return classMappings.get(classFullNamePattern);
	}

	/**
	 * 构造层类全名称模式（实质是设置占位符）。
	 * 
	 * @param classFullName
	 *            层类全名称
	 * @return 模式类全名称（实质是设置占位符）
	 */
	private static String getLayerClassFullNamePattern(String classFullName)
	{
		// Only the segment right after the first .layers. is replaced. For example,
		// dravedor.erp.layers.ent.tables.Cust becomes dravedor.erp.layers.%s.tables.Cust.
		int layerNameStartIndex = classFullName.indexOf(".layers.")
				+ ".layers.".length();
		// For dravedor.erp.layers.ent.tables.Cust, the start index is 12+8=20, and the next dot is
		// 3 characters further on, so the end index is 23, which cuts out ent.
		int layerNameEndIndex = layerNameStartIndex
				+ classFullName.substring(layerNameStartIndex).indexOf(".");
		String classFullNamePattern = classFullName.substring(0,
				layerNameStartIndex)
				+ "%s"
				+ classFullName.substring(layerNameEndIndex);
		return classFullNamePattern;
	}

	/**
	 * 尝试加载指定的层Class类实例。
	 * 
	 * @param classFullNamePattern
	 *            模式Class全名称（存在占位字符串）
	 * @return 从某一层定位到的Class类实例
	 */
	private static Class<?> tryLoadLayerClass(String classFullNamePattern)
	{
		// The search starts at the current layer, so a class defined in a higher layer overrides
		// the same class in any lower layer.
		LayerDefination currentLayer = ObjectContainer.getInstance(
				LayerDefinationManager.class).getCurrentLayer();

		while (currentLayer != null)
		{
			// The layer name is lowercased before it is put into the package, so a layer named ENT
			// searches dravedor.erp.layers.ent.
			String classFullName = String.format(classFullNamePattern,
					currentLayer.getLayerName().toLowerCase());

			try
			{
				return ClassUtils.loadClass(classFullName);
			}
			// Ignore
			catch (ClassNotFoundException e)
			{
			}

			// The walk ends at the layer whose lower layer is the NO_MORE_LAYER marker; any other
			// name is looked up as the next layer to try.
			String lowerLayerName = currentLayer.getLowerLayer();
			if (lowerLayerName.equals(LayerConstants.NO_MORE_LAYER))
			{
				break;
			}
			currentLayer = ObjectContainer
					.getInstance(LayerDefinationManager.class).getLayer(
							lowerLayerName);
		}
		// The message shows the pattern with %s, not any one concrete class name.
		throw new ERPException(ERPExceptionType.WARN, String.format(
				"在所有层中均未加载到指定的类：%s", classFullNamePattern));
	}

	@Override
	public synchronized void resetAll()
	{
		// The cache is replaced with a new map rather than cleared.
		classMappings = new HashMap<>();
	}

	@Override
	public synchronized Class<?> getLayerClassById(String entityId)
	{
		EntityType entityType = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).getEntityType(
						entityId);

		String solution = null;
		String entitySimpleName = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class)
				.getEntitySimpleName(entityType, entityId);

		boolean isSolutionEntity = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(
						entityId);
		if (isSolutionEntity)
		{
			// The solution is the id up to its last dot, so the id abc.def.Cust gives the solution
			// abc.def.
			solution = entityId.substring(0, entityId.lastIndexOf("."));
		}

		String classFullNamePattern = getLayerClassFullNamePattern(
				LayerClassType.valueOf(entityType.toString()), entitySimpleName,
				isSolutionEntity, solution);

		if (!classMappings.containsKey(classFullNamePattern))
		{
			Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
			classMappings.put(classFullNamePattern, layerClass);
		}

		return classMappings.get(classFullNamePattern);
	}
	
	/**
	 * 构造层类全名称模式（实质是设置占位符）。
	 * 
	 * @param classType
	 *            模式类型
	 * @param entitySimpleName
	 *            实体的简单名称
	 * @return 模式类全名称（实质是设置占位符）
	 */
	private static String getLayerClassFullNamePattern(LayerClassType classType,
			String entitySimpleName, boolean isSolutionEntity, String solution)
	{
		String classFullName = null;
		// The current layer name is only a placeholder here, because the final call below replaces
		// the layer segment with %s.
		String currentLayer = ObjectContainer
		.getInstance(LayerDefinationManager.class).getCurrentLayer()
		.getLayerName();
		// Solution entities use the solution as package prefix instead of dravedor.erp.
		if (isSolutionEntity)
		{
			switch (classType)
			{
			case Class:
				classFullName = String.format(
						"%s.layers.%s.classes.%s", solution,
						currentLayer, entitySimpleName);
				break;
			case DataType:
				classFullName = String.format(
						"%s.layers.%s.datatypes.DataType_%s", solution,
						currentLayer, entitySimpleName);
				break;
			case Table:
				classFullName = String.format(
						"%s.layers.%s.tables.%s", solution,
						currentLayer, entitySimpleName);
				break;
			// Forms and reports sit in a subpackage named after the entity, so Cust becomes
			// forms.Cust.Form_Cust.
			case Form:
				classFullName = String.format(
						"%s.layers.%s.forms.%s.Form_%s", solution,
						currentLayer, entitySimpleName,
						entitySimpleName);
				break;
			case Report:
				classFullName = String.format(
						"%s.layers.%s.reports.%s.Report_%s",
						solution, currentLayer, entitySimpleName,
						entitySimpleName);
				break;
			// Any class type not listed in this switch is rejected with a WARN ERPException.
			default:
				throw new ERPException(ERPExceptionType.WARN, String.format(
						"目前暂不支持%s类型的层类调用！", classType));
			}
		}
		else
		{
			switch (classType)
			{
			case Class:
				classFullName = String.format(
						"dravedor.erp.layers.%s.classes.%s", currentLayer,
						entitySimpleName);
				break;
			case DataType:
				classFullName = String.format(
						"dravedor.erp.layers.%s.datatypes.DataType_%s",
						currentLayer, entitySimpleName);
				break;
			case Table:
				classFullName = String.format(
						"dravedor.erp.layers.%s.tables.%s", currentLayer,
						entitySimpleName);
				break;
			case Form:
				classFullName = String.format(
						"dravedor.erp.layers.%s.forms.%s.Form_%s",
						currentLayer, entitySimpleName,
						entitySimpleName);
				break;
			case Report:
				classFullName = String.format(
						"dravedor.erp.layers.%s.reports.%s.Report_%s",
						currentLayer, entitySimpleName,
						entitySimpleName);
				break;
			default:
				throw new ERPException(ERPExceptionType.WARN, String.format(
						"目前暂不支持%s类型的层类调用！", classType));
			}
		}

		// The single-argument overload turns the current layer segment into %s so that
		// tryLoadLayerClass can substitute each layer in turn.
		return getLayerClassFullNamePattern(classFullName);
	}

}
