/*
 * Builds a form item definition that a solution or solution plugin injects into an existing form
 * at runtime, then hands it to FormItemRegistry. A concrete subclass fixes T, the definition type,
 * and R, the subclass itself, so the setters chain. The constructor validates the form and the
 * item name, finds the calling solution by walking the call stack, and creates T reflectively with
 * a per-form id from the shared generator. Callers then chain setLabel, setLocation, setProperty
 * or addFormItemMethod, and finish with register; getDefinition exposes the same object the
 * setters change.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

abstract class FormItemDefinitionBuilder<T extends BaseFormItemDefinition, R> {

	private static final Logger logger;
	/**
	 * Static, so one generator serves every builder and keeps one counter per form id for as long
	 * as this class is loaded.
	 */
	private static FormItemIdGenerator formItemIdGenerator;
	protected final Class<? extends DravedorForm> formClass;
	/**
	 * Created once in the constructor; every setter mutates this same instance, and register
	 * passes it on.
	 */
	protected T formItemDefinition;

	static {
		logger = Logger.getLogger(FormItemDefinitionBuilder.class);
		formItemIdGenerator = FormItemIdGenerator.create();
	}

	@SuppressWarnings("unchecked")
	protected FormItemDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
		this.formClass = formClass;

		// The form id comes from the form class, so formClass must map to a form entity known to
		// GOTManager; a blank id or an unknown form stops construction before any stack
		// inspection.
		String formId = GOTHelper.getEntityId(formClass);
		if (StringUtils.isBlank(formId))
			throw new NullPointerException("FormId不允许为空");

		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (formEntity == null)
			throw new IllegalArgumentException(String.format("无效的FormId：%s", formId));

		// Forms created in a layer whose level is above 4 are rejected; the message describes this
		// as the form not being in or below the app layer.
		if (ObjectContainer.getInstance(LayerDefinationManager.class).getLayerLevel(formEntity.getCreatedLayer()) > 4)
			throw new IllegalArgumentException(String.format("目标Form【%s】非%s层下层（含%s层）实体，不允许动态注入FormItem",
					formId, "app", "app"));

		if (StringUtils.isBlank(formItemName))
			throw new NullPointerException("FormItem名称不允许为空");

		// Item names must be unique within the form design, so a name already used by a designed
		// item is refused.
		GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
		if (formItem != null)
			throw new IllegalArgumentException(String.format("无效的Formitem名称%s，Form【%s】已存在重复名称的FormItem", formItemName, formId));

		// 此处需要确定插件名称,确定方法为针对当前堆栈,循环判断堆栈，直到找到SolutionPlugin类并回溯完整类名
		String solutionName = null;
		// A fresh exception's stack starts at this constructor and runs outward through its
		// callers, so the first matching frame is the nearest qualifying caller.
		StackTraceElement[] invokerStackTrace = new Exception().getStackTrace();
		for (StackTraceElement stackTraceElement : invokerStackTrace) {
			// Only frames whose class name ends with its source file's base name are tried, which
			// selects top-level classes: pkg.SalesPlugin in SalesPlugin.java passes, while
			// pkg.SalesPlugin$1 does not.
			if (stackTraceElement.getClassName().endsWith("." + FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
				try {
					Class clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
					// A SolutionPlugin subclass counts only if its app loader sits under the plg
					// layer loader; the solution name then comes from the plugin's definition
					// rather than from the loader's app name.
					if (SolutionPlugin.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {

						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
						if (appClassLoader.getParent() instanceof LayerClassLoader) {
							LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
							if ("plg".equals(layerClassLoader.getLayerName())) {

								String solutionPluginName = appClassLoader.getAppName();
								SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
										.getInstance(SolutionPluginDefinitionManager.class)
										.getSolutionPlugin(solutionPluginName);

								solutionName = solutionPluginDefinition.getSolutionName();

								break;
							}
						}
					} else if (Solution.class.isAssignableFrom(clazz)
							&& clazz.getClassLoader() instanceof LayerAppClassLoader) {
						// A Solution subclass under the app layer loader gives the solution name
						// directly as its app name.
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

					// Frames whose class cannot be loaded are logged at debug level and skipped,
					// so the walk continues outward.
					logger.debug(String.format("加载%s类错误",stackTraceElement.getClassName()),e);
				}

			}			
		}

		// No qualifying solution or plugin class was found on the stack, so injection is accepted
		// only when called from within such code, for example during plugin initialisation.
		if (solutionName == null)
			throw new ERPException(ERPExceptionType.ERROR, "FormItem注入时机错误，仅支持应用插件初始化时进行注入");

		// Reads T from the direct superclass's type arguments, so this works only when a concrete
		// subclass extends this class with T spelled out, as MenuItemButtonDefinitionBuilder does
		// with MenuItemButtonDefinition; T must declare a (formId, formItemId, formItemName)
		// constructor.
		Class clazz = (Class) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		Constructor constructor;
		try {
			constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
			// The id is drawn before the instance is built, so a failing constructor still uses up
			// a number for this form.
			String formItemId = formItemIdGenerator.nextFormItemId(formId);

			// Any reflective failure, including an exception thrown by T's constructor, is wrapped
			// into one ERPException naming T.
			formItemDefinition = (T) constructor.newInstance(formId, formItemId, formItemName);

			formItemDefinition.setSolutionName(solutionName);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构造%s类型FormItemDefinition实例错误", clazz.getSimpleName()), e);
		}

	}

	public R setLabel(String labelText) {
		return setProperty("Label", labelText);

	}

	/**
	 * Stores only the ids given; nothing in this method checks that they name existing items.
	 */
	public R setLocation(String parentFormItemId, String prevSiblingFormItemId) {
		formItemDefinition.bindParentFormItemId(parentFormItemId);

		formItemDefinition.bindPrevSiblingFormItemId(prevSiblingFormItemId);

		return (R) this;
	}

	/**
	 * Sets an existing property only: definitions declare their properties up front, and an
	 * unknown name throws NullPointerException naming the item type, so a property that one item
	 * type lacks cannot be set on it.
	 */
	protected R setProperty(String name, String value) {

		GOTProperty labelProperty = formItemDefinition.getProperty(name);
		if (labelProperty == null)
			throw new NullPointerException(String.format("%s类型FormItem不存在%s属性", formItemDefinition.getFormItemType().name(), name));

		labelProperty.setValue(value);

		return (R) this;
	}

	public R addFormItemMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {

		String classEntityId = GOTHelper.getEntityId(clazz);
		GOT_Class classEntity = ObjectContainer.getInstance(GOTManager.class).getClass(classEntityId);
		if (classEntity == null)
			throw new NullPointerException(String.format("无效的ClassEnttiyId：%s",classEntityId));

		Method method = null;
		// Searches clazz and its superclasses down to but not including DravedorClass; a failed
		// lookup at one level is ignored so the search moves up, and only methods declared on
		// those classes are found.
		while (clazz != null && clazz != DravedorClass.class) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				break;
			} catch (NoSuchMethodException | SecurityException e) {
			}
			clazz = clazz.getSuperclass();
		}

		if (method == null) {
			// Builds a readable signature for the error: buttonOK_Save with CommandArg gives
			// buttonOK_Save(dravedor.erp.gotmodel.form.remote.CommandArg); the trailing comma
			// after the last type is cut off.
			StringBuilder methodSignature = new StringBuilder(methodName).append("(");

			if (parameterTypes != null && parameterTypes.length > 0) {
				Arrays.stream(parameterTypes).forEach(type -> {
					methodSignature.append(type.getName());
					methodSignature.append(",");
				});

				methodSignature.replace(methodSignature.length() - 1, methodSignature.length(), "");
			}
			methodSignature.append(")");

			throw new ERPException(ERPExceptionType.ERROR,
					String.format("Class【%s】实体节点不存在符合方法签名的方法", methodSignature.toString()));
		}

		// The same-solution check runs only when both entities have solution entity ids, and then
		// the form must come from the app layer.
		if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(getFormItemId()) && ObjectContainer
				.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(classEntity.getId())) {

			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(getFormItemId());
			if (!"app".equals(formEntity.getCreatedLayer()))
				throw new ERPException("此场景功能暂不支持");

			// The solution name is the form id up to its last dot, e.g. sales.OrderForm gives
			// sales; a class entity from the plg layer is matched through its plugin's solution,
			// any other by the same prefix.
			String solutionName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));

			if ("plg".equals(classEntity.getCreatedLayer())) {

				String solutionPluginName = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));

				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
						.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);

				if (!solutionPluginDefinition.getSolutionName().equals(solutionName))
					throw new ERPException(ERPExceptionType.ERROR, String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入",
							classEntity.getId(), formEntity.getId()));

			} else if (!solutionName.equals(classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."))))
				throw new ERPException(ERPExceptionType.ERROR, String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入",
						classEntity.getId(), formEntity.getId()));
		}

		if(!Modifier.isPublic(method.getModifiers()))
			throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】非public修饰",
					classEntityId, methodName));
		
		if(!method.isAnnotationPresent(Util.class))
			throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】非@Util修饰",
					classEntityId, methodName));

		// buttonOK_ handlers must belong to a Button item whose name equals the rest of the method
		// name: "buttonOK_" is 9 characters, so buttonOK_Save needs an item named Save.
		if (method.getName().startsWith("buttonOK_")) {
			if (formItemDefinition.getFormItemType() != FormItemType.Button)
				throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】与注入FormItem【%s %s】类型不匹配",
						classEntityId, methodName, formItemDefinition.getFormItemType().name(),
						formItemDefinition.getName()));

			String buttonOKMethodButtonName = method.getName().substring(9);

			if (!formItemDefinition.getName().equals(buttonOKMethodButtonName))
				throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】与注入Button【%s】不匹配",
						classEntityId, methodName, formItemDefinition.getName()));

			// The signature check reads the given parameterTypes, which match the found method
			// because getDeclaredMethod was called with them.
			if (parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != CommandArg.class
					|| method.getReturnType() != CommandResult.class)
				throw new IllegalArgumentException(String.format(
						"FormItem方法注入错误：Class【%s】方法【%s】不符合buttonOK方法签名：CommandResult buttonOK_xxx(CommandArg)",
						classEntityId, methodName));

		} else if (method.getName().startsWith("dialogOK_") || method.getName().startsWith("dialogCancel_")) {
			// dialogOK_ and dialogCancel_ handlers need the same CommandResult (CommandArg)
			// signature but are not tied to an item type or name.
			if (parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != CommandArg.class
					|| method.getReturnType() != CommandResult.class)
				throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】不符合dialog方法签名",
						classEntityId, methodName));
		} else
			throw new IllegalArgumentException(String.format(
					"FormItem方法注入错误：Class【%s】方法【%s】方法签名不支持，仅支持buttonOK、dialogOK、dialogCancel方法签名", classEntityId,
					methodName));

		// Rejects a second registration with the same class entity id, method name and identical
		// parameter types compared position by position; entries where either type array is null
		// are never treated as duplicates.
		for (FormItemMethod formItemmethod : formItemDefinition.getFormItemMethods()) {
			if (formItemmethod.getClassEntityId().equals(classEntityId) && formItemmethod.getMethodName().equals(methodName)
					&& formItemmethod.getParameterTypes() != null && parameterTypes != null) {
				if (formItemmethod.getParameterTypes().length == parameterTypes.length) {

					boolean equal = true;

					for (int i = 0; i < parameterTypes.length; i++) {
						if (formItemmethod.getParameterTypes()[i] != parameterTypes[i]) {
							equal = false;
							break;
						}
					}

					if (equal)
						throw new IllegalArgumentException(String.format("FormItem方法注入错误：Class【%s】方法【%s】重复注册", classEntityId,
								methodName));
				}
			}
		}

		// The parameterTypes array is stored as passed.
		formItemDefinition.addFormItemMethod(new FormItemMethod(classEntityId, methodName, parameterTypes));

		return (R) this;
	}

	/**
	 * Returns the definition's form id, which addFormItemMethod uses to look up the form.
	 */
	public String getFormItemId() {
		return formItemDefinition.getFormId();
	}

	public T getDefinition() {
		return formItemDefinition;
	}

	/**
	 * Completes the build by handing the definition to FormItemRegistry.
	 */
	public void register() {
		ObjectContainer.getInstance(FormItemRegistry.class).registerFormItem(formItemDefinition);
	}
}
