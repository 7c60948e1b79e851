/*
 * Calls a method by name on the class behind a class or table entity of a solution or plugin
 * namespace, using reflection and the layer class loaders. A factory method checks the namespace
 * and fixes the entity. obtainMethodInvoker returns a MethodInvoker that collects argument types
 * and values in call order. invoke then derives the entity's class name from its layers, loads it
 * and finds the method by exact parameter types. It gets a receiver from the static util() or
 * newInstance(), runs the method and turns record results into maps. Every invoker reads the
 * namespace, entity type and entity name of the instance that created it.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.core.ClassLoaderManager;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;

import org.springframework.util.ReflectionUtils;

@Deprecated
public final class GenericInvoke {

    /**
     * Set by the constructor and read by every MethodInvoker created from this instance, both for
     * the lookup in invoke and for error messages.
     */
    private String namespaceId;
    private EntityType entityType;
    private String entityName;

    /**
     * Fails fast: a namespace that is neither a known solution nor a known solution plugin is
     * rejected here, before any invoker can be built.
     */
    private GenericInvoke(String namespaceId, EntityType entityType, String entityName) {
        this.namespaceId = namespaceId;
        this.entityType = entityType;
        this.entityName = entityName;

        // 检查应用、插件是否存在
        if (!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(namespaceId)
                && !ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(namespaceId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("应用或插件%s未找到", namespaceId));
        }
    }

    public static GenericInvoke getClassesInvoker(String namespaceId, String classesName) {
        // Targets the class entity named classesName; invoke resolves it under the classes package
        // of its layer.
        return new GenericInvoke(namespaceId, EntityType.Class, classesName);
    }

    public static GenericInvoke getTableInvoker(String namespaceId, String tableName) {
        // Same as getClassesInvoker but for a table entity, which is resolved under the tables
        // package.
        return new GenericInvoke(namespaceId, EntityType.Table, tableName);
    }


    /**
     * Non-static inner class, so it reads namespaceId, entityType and entityName from its
     * GenericInvoke. parameterClasses and parameterValues are parallel lists: entry i of the first
     * is the declared type used to find the method, and entry i of the second is the argument
     * passed. Parameters must therefore be appended in the target method's declared order.
     */
    public class MethodInvoker {

        /**
         * 方法名
         */
        private String methodName;

        /**
         * 方法参数类型集合
         */
        private List<Class<?>> parameterClasses;

        /**
         * 方法参数集合
         */
        private List<Object> parameterValues;

        /**
         * Starts with no parameters and is obtained through obtainMethodInvoker.
         */
        MethodInvoker(String methodName) {
            this.methodName = methodName;
            this.parameterClasses = new ArrayList<>();
            this.parameterValues = new ArrayList<>();
        }

        /**
         * 追加类型参数
         *
         * @param value
         * @return
         */
        public MethodInvoker appendClassParameter(Class<?> value) {
            // The Class object itself is stored as the value, with Class as its declared type.
            return appendParameter(Class.class, value);
        }

        public MethodInvoker appendClassParameter(String className) {
            // The String is turned into a Class inside appendParameter(Class, Object); it can be a
            // plain class name or the leading-dot layer form.
            return appendParameter(Class.class, className);
        }

        /**
         * 追加String类型参数
         *
         * @param value
         * @return
         */
        public MethodInvoker appendStringParameter(String value) {
            return appendParameter(String.class, value);
        }

        /**
         * 追加基础类型 boolean 参数
         *
         * @param value
         * @return
         */
        public MethodInvoker appendBooleanParameter(boolean value) {
            // The primitive and wrapper overloads register different types, and the method lookup
            // matches types exactly. appendBooleanParameter(true) picks boolean.class and finds
            // m(boolean), while a Boolean variable picks Boolean.class and finds only m(Boolean).
            return appendParameter(boolean.class, value);
        }

        /**
         * 追加Boolean类型参数(兼容可为null的数据)
         *
         * @param value
         * @return
         */
        public MethodInvoker appendBooleanParameter(Boolean value) {
            return appendParameter(Boolean.class, value);
        }

        /**
         * 追加基础类型 long 参数
         *
         * @param value
         * @return
         */
        public MethodInvoker appendLongParameter(long value) {
            // Registers long.class, so it matches a method declared with long; the Long overload
            // is needed for a method declared with Long.
            return appendParameter(long.class, value);
        }

        /**
         * 追加Long类型参数(兼容可为null的数据)
         *
         * @param value
         * @return
         */
        public MethodInvoker appendLongParameter(Long value) {
            return appendParameter(Long.class, value);
        }

        /**
         * 追加基础类型 int 参数
         *
         * @param value
         * @return
         */
        public MethodInvoker appendIntParameter(int value) {
            return appendParameter(int.class, value);
        }

        /**
         * 追加Integer类型参数(兼容可为null的数据)
         *
         * @param value
         * @return
         */
        public MethodInvoker appendIntParameter(Integer value) {
            return appendParameter(Integer.class, value);
        }

        /**
         * 适用的必须是参数类型全名，或简名
         * <p>
         * 支持的类型：Long(long)、Integer(int)、Boolean(boolean)、Date、Time、String、Class
         *
         * @param parameterType
         * @param parameterValue
         * @return
         */
        public MethodInvoker appendParameter(String parameterType, Object parameterValue) {
            // Primitive names map to wrapper classes here, so "long", "Long" and "java.lang.Long"
            // all register Long.class and only find a method declared with Long. Date and Time are
            // the java.sql types, so "java.util.Date" is rejected.
            Objects.requireNonNull(parameterType, "方法参数类型不允许为空");

            Class clz;

            if (Long.class.getName().equals(parameterType) || Long.class.getSimpleName().equals(parameterType) || "long".equals(parameterType)) {
                clz = Long.class;

            } else if (Integer.class.getName().equals(parameterType) || Integer.class.getSimpleName().equals(parameterType) || "int".equals(parameterType)) {
                clz = Integer.class;

            } else if (Boolean.class.getName().equals(parameterType) || Boolean.class.getSimpleName().equals(parameterType) || "boolean".equals(parameterType)) {
                clz = Boolean.class;

            } else if (Date.class.getName().equals(parameterType) || Date.class.getSimpleName().equals(parameterType)) {
                clz = Date.class;

            } else if (Time.class.getName().equals(parameterType) || Time.class.getSimpleName().equals(parameterType)) {
                clz = Time.class;

            } else if (String.class.getName().equals(parameterType) || String.class.getSimpleName().equals(parameterType)) {
                clz = String.class;

            } else if (Class.class.getName().equals(parameterType) || Class.class.getSimpleName().equals(parameterType)) {
                clz = Class.class;

            } else {
                // Any other name throws before anything is appended, leaving the invoker
                // unchanged.
                throw new ERPException(String.format("GenericInvoke调用方法参数类型不支持：%s", parameterType));
            }

            return appendParameter(clz, parameterValue);
        }

        /**
         * 添加参数
         *
         * @param parameterType
         * @param parameterValue
         * @return
         */
        public MethodInvoker appendParameter(Class<?> parameterType, Object parameterValue) {
            Objects.requireNonNull(parameterType, "方法参数类型不允许为空");

            // Only a String given for a Class parameter is resolved; other values, including null,
            // are stored as given. A leading dot selects a layer class: ".Foo.pkg.Bar" gives
            // LayerClassType.valueOf("Foo") and the class name "pkg.Bar" for the
            // LayerClassLocator.
            if (parameterType == Class.class && parameterValue instanceof String) {
                String valueText = (String) parameterValue;
                try {
                    if (valueText.startsWith(".")) {
                        // A dotted value with no second dot makes substring throw
                        // StringIndexOutOfBoundsException, and an unknown type name makes valueOf
                        // throw IllegalArgumentException; only ClassNotFoundException is converted
                        // below.
                        LayerClassType classType = LayerClassType.valueOf(valueText.substring(1, valueText.indexOf(".", 1)));
                        String className = valueText.substring(valueText.indexOf(".", 1) + 1);
                        parameterValue = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(classType, className);
                    } else {
                        parameterValue = ClassUtils.loadClass(valueText);
                    }
                } catch (ClassNotFoundException e) {
                    // parameterValue still holds the original text here because the failed lookup
                    // never reassigned it, so the message names the class that was asked for.
                    throw new ERPException(
                            String.format("调用%s应用%s方法参数类型%s不存在", namespaceId, methodName, parameterValue));
                }
            }

            // Both lists grow together, so their indexes stay aligned.
            parameterClasses.add(parameterType);
            parameterValues.add(parameterValue);

            return this;
        }

        /**
         * 调用方法
         *
         * @return
         */
        public Object invoke() {

            // Entities are looked up by the qualified name namespace.entityName; for example,
            // namespace "sales" and entity "Order" give "sales.Order".
            GOT_Entity entity = ObjectContainer.getInstance(GOTManager.class).getEntityByName(entityType,
                    namespaceId + "." + entityName);
            if (entity == null) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("GOT实体【%s  %s】未找到", entityType, namespaceId + "." + entityName));
            }
            String entityClassName;
            // The class name follows namespace.layers.<modified layer>.classes.<entity>, for
            // example "sales.layers.ext.classes.Order". When the entity was created in the plg
            // layer and modified in ext, the solution name from the plugin definition replaces the
            // namespace.
            if (entityType == EntityType.Class) {
                // 实体类名

                if ("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
                    // 插件应用且由插件重载
                    SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(namespaceId);
                    entityClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getSolutionName(),
                            entity.getModifiedLayer(), entityName);
                } else {
                    entityClassName = String.format("%s.layers.%s.classes.%s", namespaceId, entity.getModifiedLayer(), entityName);
                }
            } else if (entityType == EntityType.Table) {
                // 实体类名

                if ("plg".equals(entity.getCreatedLayer()) && "ext".equals(entity.getModifiedLayer())) {
                    // Same rule as for classes, with tables in place of classes in the package
                    // path.
                    SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(namespaceId);
                    entityClassName = String.format("%s.layers.%s.tables.%s", pluginDefinition.getSolutionName(),
                            entity.getModifiedLayer(), entityName);
                } else {
                    entityClassName = String.format("%s.layers.%s.tables.%s", namespaceId, entity.getModifiedLayer(), entityName);
                }
            } else {
                // 不支持
                throw new ERPException(ERPExceptionType.ERROR, String.format("%s类型节点暂不支持泛化调用", entityType));
            }

            // The loader is taken from the same modified layer that named the class, so the class
            // is loaded in the layer that last changed the entity.
            LayerClassLoader classLoader = ObjectContainer.getInstance(ClassLoaderManager.class)
                    .getLayerClassLoader(entity.getModifiedLayer());
            try {
                // 找到实体类及方法
                Class entityClass = classLoader.loadClass(entityClassName);
                Method targetMethod;

                // 查找方法
                try {
                    // Without appended parameters the method is searched by name alone. Otherwise
                    // Spring's findMethod needs the declared types to equal the appended ones
                    // exactly, and it also searches superclasses.
                    if (parameterClasses == null || parameterClasses.isEmpty()) {
                        targetMethod = ReflectionUtils.findMethod(entityClass, methodName);
                    } else {
                        targetMethod = ReflectionUtils.findMethod(entityClass, methodName,
                                parameterClasses.toArray(new Class[parameterClasses.size()]));
                    }
                    // setAccessible lets non-public methods be called. If no method matches,
                    // findMethod returns null, and the NullPointerException raised here is wrapped
                    // as ERPException by the catch below.
                    targetMethod.setAccessible(true);
                } catch (Exception e) {
                    // 如果是ERPException的异常根因
                    if (e instanceof ERPException) {
                        throw (ERPException) e;
                    } else {
                        throw new ERPException(ERPExceptionType.ERROR, e);
                    }
                }

                // 构造实例
                Object entityInstance;
                try {
                    // A method annotated with Util is called on the object returned by the entity
                    // class's static util(); any other method is called on a new object from its
                    // static newInstance(). Both factories are found with getMethod, so they must
                    // be public and take no arguments. They are invoked with a null receiver, so
                    // they must be static.
                    if (targetMethod.isAnnotationPresent(Util.class)) {
                        Method utilMethod = entityClass.getMethod("util");
                        entityInstance = (Object) utilMethod.invoke(null);
                    } else {
                        Method newInstanceMethod = entityClass.getMethod("newInstance");
                        entityInstance = (Object) newInstanceMethod.invoke(null);
                    }
                } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                        | InvocationTargetException e) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format("构造应用【%s %s %s】实例异常",
                            namespaceId, entityType, entityName), e);
                }

                // 创建参数并调用方法
                Object[] args = buildArguments(targetMethod, parameterValues);
                // Method.invoke accepts a null args array for a method without parameters.
                Object result = targetMethod.invoke(entityInstance, args);

                // 转换返回值
                result = castRecordsToMaps(result);
                return result;
            } catch (ClassNotFoundException e) {
                throw new ERPException(ERPExceptionType.ERROR,
                        String.format("应用【%s %s %s】实体类不存在", namespaceId, entityType, entityName), e);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException
                    | SecurityException e) {
                // 如果是ERPException的异常根因
                if (e.getCause() != null && e.getCause() instanceof ERPException) {
                    throw (ERPException) e.getCause();
                } else {
                    throw new ERPException(ERPExceptionType.ERROR, e);
                }
            }
        }

        /**
         * 组装参数
         *
         * @param method
         * @param parameterValues
         * @return
         */
        private Object[] buildArguments(Method method, List<Object> parameterValues) {
            // Returns null when neither the method nor the invoker has parameters. Otherwise the
            // counts must be equal; for example, a method (String, int) with three appended values
            // throws ERPException naming the method. Values are copied by position without
            // conversion.
            Class[] parameterTypes = method.getParameterTypes();
            if ((parameterTypes == null || parameterTypes.length == 0)
                    && (parameterValues == null || parameterValues.size() == 0)) {

                return null;
            } else {
                Object[] args = new Object[parameterValues.size()];

                // 检查方法声明的参数数量与传入的参数数量是否一致
                if ((parameterTypes == null && parameterValues != null && parameterValues.size() > 0)
                        || (parameterValues == null && parameterTypes != null && parameterTypes.length > 0)
                        || (parameterTypes != null && parameterValues != null
                        && parameterTypes.length != parameterValues.size())) {
                    throw new ERPException(ERPExceptionType.ERROR,
                            String.format("应用【%s %s %s】调用方法【%s】参数数量错误", namespaceId, entityType,
                                    entityName, method.getName()));
                } else {

                    Class parameterType;
                    Object value;
                    // After the count check both lengths are equal, so indexing by the declared
                    // length stays inside args and parameterValues.
                    for (int i = 0; i < parameterTypes.length; i++) {

                        parameterType = parameterTypes[i];
                        value = parameterValues.get(i);

                        // Map参数暂不转换为记录实例，原样传入
                        if (DravedorRecord.class.isAssignableFrom(parameterType) && value instanceof Map) {
                        }
                        args[i] = value;
                    }
                }

                return args;
            }
        }

        /**
         * 转换返回值
         *
         * @param value
         * @return
         */
        private Object castRecordsToMaps(Object value) {
            // A single record becomes its map form. For a List, only record elements are replaced,
            // other elements and nested lists are left as they are, and the same list object is
            // returned. Any other value passes through unchanged.
            Object result = value;

            if (value instanceof DravedorRecord) {
                result = ((DravedorRecord) value).castToMap();
            } else if (value instanceof List) {
                // 将列表中的记录就地替换为Map
                ListIterator iterator = ((List) value).listIterator();
                Object object;
                Map recordMap;
                while (iterator.hasNext()) {
                    object = iterator.next();

                    if (object instanceof DravedorRecord) {
                        recordMap = ((DravedorRecord) object).castToMap();
                        iterator.set(recordMap);
                    }
                }
            }

            return result;
        }
    }


    /**
     * 获取指定方法的调用器
     */
    public MethodInvoker obtainMethodInvoker(String methodName) {
        // Each call gives a fresh invoker with no parameters. An invoker's lists are never
        // cleared, so invoking it again reuses the same arguments, and further appends add to
        // them.
        return new MethodInvoker(methodName);
    }
}
