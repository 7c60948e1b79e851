/*
 * Maps a GOT entity, or a fully qualified layer class name, to a loaded Class. It first builds a
 * name pattern whose layer segment is "%s". It then tries the current layer and each lower layer
 * in turn until a class loads. Results are cached per pattern in classMappings, and every public
 * method is synchronized on the instance, as is resetAll, which drops the cache. Solution entities
 * use their hosting solution's name as the package prefix; all other entities use "dravedor.erp".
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

/** 从当前层开始逐层向下定位层类,并缓存定位结果. */
class LayerClassLocatorForSolutionsImpl implements LayerClassLocator {

  /**
   * Keyed by pattern, not by layer. A failed load throws before the put, so failures are never
   * cached.
   */
  private Map<String, Class<?>> classMappings = new HashMap<String, Class<?>>();

  public LayerClassLocatorForSolutionsImpl() {

  }

  @Override
  public synchronized Class<?> getLayerClass(LayerClassType classType, String entityName) {

    // LayerClassType and EntityType must share constant names, or valueOf throws
    // IllegalArgumentException.
    EntityType entityType = EntityType.valueOf(classType.toString());

    String name = entityName;

    // The prefix is stripped only for the existence check. The unstripped entityName is still used
    // for the simple-name and solution lookups.
    if (entityType == EntityType.DataType && entityName.startsWith("DataType_")) {

      name = entityName.substring("DataType_".length());

    } else if (entityType == EntityType.MenuItem && entityName.startsWith("MenuItem_")) {

      name = entityName.substring("MenuItem_".length());

    }

    // 校验实体是否存在
    if (ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType, name) == null) {
      throw new ERPException(ERPExceptionType.WARN, String.format("GOT【%s】实体节点【%s】Class类不存在", entityType, entityName));
    }

    String solution = null;
    String entitySimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(entityName);
    boolean isSolutionEntity = ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityName(
        entityName);
    if (isSolutionEntity) {
      solution = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityHostingSolutionByName(entityName);
    }
    String classFullNamePattern = getLayerClassFullNamePattern(LayerClassType.valueOf(entityType.toString()),
        entitySimpleName, isSolutionEntity, solution);
    if (!classMappings.containsKey(classFullNamePattern)) {
      Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
      classMappings.put(classFullNamePattern, layerClass);
    }

    return classMappings.get(classFullNamePattern);
  }

  @Override
  public synchronized Class<?> getLayerClass(String classFullName) {

    // Names that differ only in their layer segment map to one pattern. They share one cache entry
    // and resolve from the current layer downward, whichever layer the caller named.
    String classFullNamePattern = getLayerClassFullNamePattern(classFullName);
    if (!classMappings.containsKey(classFullNamePattern)) {
      Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
      classMappings.put(classFullNamePattern, layerClass);
    }

    return classMappings.get(classFullNamePattern);
  }

  private static String getLayerClassFullNamePattern(String classFullName) {
    // For example, "dravedor.erp.layers.app.classes.Foo" becomes "dravedor.erp.layers.%s.classes.Foo".
    // The name must contain ".layers." followed by a dotted segment, and only the first occurrence
    // counts.
    int layerNameStartIndex = classFullName.indexOf(".layers.") + ".layers.".length();
    // For "a.layers.app.classes.Foo": the start index is 1 + 8 = 9, and "." is found 3 characters
    // later, so the end index is 12. The result is "a.layers.%s.classes.Foo".
    int layerNameEndIndex = layerNameStartIndex + classFullName.substring(layerNameStartIndex).indexOf(".");
    String classFullNamePattern = new StringBuilder(classFullName.substring(0, layerNameStartIndex)).append("%s")
        .append(classFullName.substring(layerNameEndIndex)).toString();
    return classFullNamePattern;
  }

  private static Class<?> tryLoadLayerClass(String classFullNamePattern) {
    // Layer names are lowercased before being substituted. For example, a current layer "APP"
    // tries "dravedor.erp.layers.app.classes.Foo" first.
    LayerDefination currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer();
    while (currentLayer != null) {
      String classFullName = String.format(classFullNamePattern, currentLayer.getLayerName().toLowerCase());
      try {
        return ClassUtils.loadClass(classFullName);
      } catch (ClassNotFoundException e) {
        String lowerLayerName = currentLayer.getLowerLayer();
        // Stops at the end of the chain. A lower layer that getLayer cannot find also ends the
        // loop at the while test.
        if (lowerLayerName.equals("Dravedor_ERP_No_More_Layer")) {
          break;
        }
        currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayerName);
      }
    }
    // Reached only after no layer yielded the class; the message shows the pattern, not a concrete
    // name.
    throw new ERPException(ERPExceptionType.WARN, String.format("在所有层中均未加载到指定的类：%s",
        classFullNamePattern));
  }

  @Override
  public synchronized void resetAll() {
    // Replaces the map instead of clearing it. Because the method is synchronized, no lookup runs
    // while the swap happens.
    classMappings = new HashMap<String, Class<?>>();
  }

  @Override
  public synchronized Class<?> getLayerClassById(String entityId) {

    EntityType entityType = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityType(entityId);

    String solution = null;
    // The GOT entity's own name, which is replaced below for solution entities.
    String entitySimpleName = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId).getName();
    boolean isSolutionEntity = ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(entityId);
    if (isSolutionEntity) {
      // The solution is the id up to its last dot; for example, "a.b.Foo" gives "a.b".
      solution = entityId.substring(0, entityId.lastIndexOf("."));
      entitySimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(entityType,
          entityId);
    }
    String classFullNamePattern = getLayerClassFullNamePattern(LayerClassType.valueOf(entityType.toString()),
        entitySimpleName, isSolutionEntity, solution);
    if (!classMappings.containsKey(classFullNamePattern)) {
      Class<?> layerClass = tryLoadLayerClass(classFullNamePattern);
      classMappings.put(classFullNamePattern, layerClass);
    }

    return classMappings.get(classFullNamePattern);
  }

  private static String getLayerClassFullNamePattern(LayerClassType classType, String entitySimpleName,
      boolean isSolutionEntity, String solution) {
    String classFullName = null;
    // The current layer's name only fixes where the layer segment sits, because the final
    // conversion replaces it with "%s".
    String currentLayer = ObjectContainer.getInstance(LayerDefinationManager.class).getCurrentLayer().getLayerName();
    if (isSolutionEntity) {
      switch (classType) {
        case Class:
          classFullName = String.format("%s.layers.%s.classes.%s", solution, currentLayer, entitySimpleName);
          break;
        case DataType:
          classFullName = String.format("%s.layers.%s.datatypes.DataType_%s", solution, currentLayer, entitySimpleName);
          break;
        case Table:
          classFullName = String.format("%s.layers.%s.tables.%s", solution, currentLayer, entitySimpleName);
          break;
        case Form:
          // Forms and reports get a package named after the entity. For example, entity "Foo"
          // gives "...forms.Foo.Form_Foo".
          classFullName = String.format("%s.layers.%s.forms.%s.Form_%s", solution, currentLayer, entitySimpleName,entitySimpleName);
          break;
        case Report:
          classFullName = String.format("%s.layers.%s.reports.%s.Report_%s", solution, currentLayer, entitySimpleName,entitySimpleName);
          break;
        default:
          // Only Class, DataType, Table, Form and Report are supported; any other type is
          // rejected.
          throw new ERPException(ERPExceptionType.WARN, String.format("目前暂不支持%s类型的层类调用！", classType));
      }
    } else {
      switch (classType) {
        case Class:
          classFullName = String.format("dravedor.erp.layers.%s.classes.%s", currentLayer, entitySimpleName);
          break;
        case DataType:
          classFullName = String
              .format("dravedor.erp.layers.%s.datatypes.DataType_%s", currentLayer, entitySimpleName);
          break;
        case Table:
          classFullName = String.format("dravedor.erp.layers.%s.tables.%s", currentLayer, entitySimpleName);
          break;
        case Form:
          classFullName = String.format("dravedor.erp.layers.%s.forms.%s.Form_%s", currentLayer, entitySimpleName,entitySimpleName);
          break;
        case Report:
          classFullName = String.format("dravedor.erp.layers.%s.reports.%s.Report_%s", currentLayer, entitySimpleName,entitySimpleName);
          break;
        default:
          throw new ERPException(ERPExceptionType.WARN, String.format("目前暂不支持%s类型的层类调用！", classType));
      }
    }

    return getLayerClassFullNamePattern(classFullName);
  }
}
