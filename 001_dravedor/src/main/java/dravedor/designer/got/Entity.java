/*
 * Wraps one GOT entity element being edited in the designer, writes it back as an XML file, then
 * asks GOTManager to reload it so the in-memory model and the RefGOT references follow the file.
 * save, updateAlone and sync all end in writeEntity, which runs beforeSaveForSVN to queue a rename
 * of the old-named file, performs the queued renames, writes the file at getPathXml(name) and
 * calls addEntity; delete removes the file found under the saved name and calls removeEntity. The
 * file location depends on modifiedLayer and on whether the id is a solution id: getGOTDir picks a
 * solution, plugin, extension or layer GOT directory, so modifiedLayer must be set before any path
 * is computed. Subclasses override getPathXml and the validate and Other hooks.
 */
package dravedor.designer.got;

import dravedor.designer.core.DesignerContext;
import dravedor.designer.core.GOTEntityAuthorizationManager;
import dravedor.designer.core.GOTEntityManager;
import dravedor.designer.core.GOTIdGenerator;
import dravedor.designer.utils.ProjectConst;
import dravedor.designer.utils.TargetProject;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计器中被编辑的GOT实体：保存、单独更新、删除、同步实体的XML文件，并更新GOTManager中的模型。
 * 实体文件位于其修改层（modifiedLayer）的GOT目录中：方案层、方案插件层、扩展层的方案实体在方案、
 * 方案插件、扩展的GOT目录中，其他层的实体在层的GOT目录中，文件以实体名称命名。
 * 子类给出实体文件在GOT目录中的位置，并可在保存、删除、同步前后处理各自的关联资源（如报表的Java代码）。
 * 操作结果见ProjectConst，"true"为成功。
 */
public abstract class Entity {

	protected EntityOperation operation;

	protected EntityType entityType;

	/** 实体id，新实体保存前为空 */
	protected String id;

	/** 实体名称（编辑后的） */
	protected String name;

	/** 编辑后的实体元素 */
	protected Element entity;

	/** GOTManager中原有的实体元素，新实体为null */
	protected Element orig;

	/** 保存前要重命名的文件，每项为"原路径|新路径" */
	protected List<String> listFilesForSVN = new ArrayList<String>();

	/**
	 * 由实体的XML文档构造
	 */
	public Entity(EntityOperation operation, Document doc) {
		this.operation = operation;
		this.entity = doc.getRootElement();
		// EntityType.valueOf throws IllegalArgumentException unless the root element name is an
		// EntityType constant, so the document root must be named after the type, e.g. Table.
		this.entityType = EntityType.valueOf(this.entity.getName());
		this.id = this.entity.attributeValue("id");
		this.name = this.entity.attributeValue("name");
		// A blank id marks a new entity, so orig stays null; otherwise orig is the model's current
		// element, which is also null if GOTManager does not know the id.
		this.orig = StringUtils.isBlank(this.id) ? null : getGOTManager().getEntity(this.id);
	}

	/**
	 * 由GOTManager中已有的实体构造，编辑的是其副本
	 */
	public Entity(EntityOperation operation, EntityType entityType, String id) {
		this.operation = operation;
		this.entityType = entityType;
		this.id = id;
		this.orig = getGOTManager().getEntity(id);
		if (this.orig == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("GOT模型中不存在id为%s的节点", id));
		}
		// Edits go to a detached copy in a fresh document, so the element held by GOTManager is
		// untouched until writeEntity reloads it; entity.getDocument() is what gets written.
		this.entity = DocumentHelper.createDocument(this.orig.createCopy()).getRootElement();
		this.name = this.entity.attributeValue("name");
	}

	/**
	 * 保存实体：新实体由GOTIdGenerator取得id，创建层及修改层为编辑层；已有实体的修改层为编辑层。
	 * 检查名称、同类型实体的重名、编辑权限及子类的校验，处理改名，写实体文件，再处理子类的关联资源。
	 */
	public String save() {
		// The edit layer comes from the designer context; when it is unset, saving stops before
		// any attribute is changed.
		String editLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		if (StringUtils.isBlank(editLayer)) {
			return ProjectConst.ERROR("未设置编辑层，不允许编辑");
		}
		if (StringUtils.isBlank(this.name)) {
			return ProjectConst.ERROR("节点名称不能为空");
		}
		// New entities get their id here, before the duplicate-name check, because that check
		// calls equals on this.id and needs it non-null.
		if (StringUtils.isBlank(this.id)) {
			this.id = ObjectContainer.getInstance(GOTIdGenerator.class).getId(this.entityType);
			this.entity.addAttribute("id", this.id);
		}
		// createdLayer is stamped only for entities not yet in the model; existing entities keep
		// the createdLayer they already carry.
		if (this.orig == null) {
			this.entity.addAttribute("createdLayer", editLayer);
		}
		// modifiedLayer must be set before writeEntity, because getGOTDir derives the target
		// directory from it; saving while editing layer X therefore writes the file into X's GOT
		// directory.
		this.entity.addAttribute("modifiedLayer", editLayer);
		Element sameNameEntity = getGOTManager().getEntityByName(this.entityType, this.name);
		// A same-name entity with the same id is this entity itself, as when re-saving without
		// renaming, so only a different id counts as a conflict.
		if (sameNameEntity != null && !this.id.equals(sameNameEntity.attributeValue("id"))) {
			return ProjectConst.ERROR(String.format("已经存在名称为%s的%s节点", this.name, this.entityType));
		}
		if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canEdit(this)) {
			return ProjectConst.FALSE(String.format("没有编辑%s节点的权限", this.name));
		}
		String message = validateSaveOther();
		if (StringUtils.isNotEmpty(message)) {
			return ProjectConst.ERROR(message);
		}
		// saveOther runs only after the entity file is written and reloaded into GOTManager.
		String result = writeEntity();
		if (!ProjectConst.TRUE.equals(result)) {
			return result;
		}
		if (!saveOther()) {
			return ProjectConst.ERROR(String.format("保存%s节点的关联资源出现错误", this.name));
		}
		return ProjectConst.TRUE;
	}

	/**
	 * 只更新实体文件：不改变创建层、修改层，不检查权限，不处理关联资源
	 */
	public String updateAlone() {
		// Unlike save, no id is generated, so only entities that already have one can be updated;
		// the modifiedLayer already on the element decides where the file goes.
		if (StringUtils.isBlank(this.id)) {
			return ProjectConst.ERROR("节点id不能为空");
		}
		if (StringUtils.isBlank(this.name)) {
			return ProjectConst.ERROR("节点名称不能为空");
		}
		return writeEntity();
	}

	/**
	 * 删除实体文件及子类的关联资源，GOTManager随之移除该实体（下层仍有该实体时恢复为下层的实体）
	 * 
	 * @param force 为true时不检查删除权限及子类的删除校验
	 */
	public String delete(boolean force) {
		// New, unsaved entities have orig null and cannot be deleted.
		if (this.orig == null) {
			return ProjectConst.FALSE(String.format("GOT模型中不存在节点%s", this.name));
		}
		if (!force) {
			if (!ObjectContainer.getInstance(GOTEntityAuthorizationManager.class).canDelete(this)) {
				return ProjectConst.FALSE(String.format("没有删除%s节点的权限", this.name));
			}
			if (!validateDeleteOther()) {
				return ProjectConst.FALSE(String.format("%s节点不允许删除", this.name));
			}
		}
		// The file is located by the name held in the model, not the edited name, since the name
		// may have been changed in the editor without saving.
		String origName = this.orig.attributeValue("name");
		// deleteOther runs before the XML file is removed, so when it fails the entity file and
		// the model stay as they were.
		if (!deleteOther()) {
			return ProjectConst.ERROR(String.format("删除%s节点的关联资源出现错误", origName));
		}
		File entityFile = new File(this.getPathXml(origName));
		// A file that is already missing is not an error; the model is still updated.
		if (entityFile.exists() && !entityFile.delete()) {
			return ProjectConst.ERROR(String.format("删除文件%s出现错误", entityFile.getAbsolutePath()));
		}
		// removeEntity reloads the id from the layer chain, so a definition in a lower layer
		// becomes visible again instead of the entity disappearing.
		getGOTManager().removeEntity(this.id);
		return ProjectConst.TRUE;
	}

	/**
	 * 以当前定义同步GOTManager中已有的实体：写实体文件（名称改变时先重命名原文件）并更新模型
	 */
	public String sync() {
		if (this.orig == null) {
			return ProjectConst.FALSE(String.format("GOT模型中不存在节点%s", this.name));
		}
		// sync checks neither permissions nor the name and leaves createdLayer and modifiedLayer
		// as they are, unlike save.
		if (!validateSyncOther()) {
			return ProjectConst.FALSE(String.format("%s节点不允许同步", this.name));
		}
		return writeEntity();
	}

	/**
	 * 处理beforeSaveForSVN得出的重命名，写实体文件，并让GOTManager重新载入该实体
	 */
	private String writeEntity() {
		// beforeSaveForSVN rebuilds listFilesForSVN on every call, so renames queued by an earlier
		// write are not repeated.
		beforeSaveForSVN();
		for (String renamedFile : listFilesForSVN) {
			// Each entry is split on the literal pipe; e.g. "<GOT>/forms/A.xml|<GOT>/forms/B.xml"
			// renames A.xml to B.xml before B.xml is written, so no file remains under the old
			// name.
			String[] paths = renamedFile.split("\\|");
			// The first failed rename stops the write; renames done earlier in the list stay done.
			if (!FileIO.rename(paths[0], paths[1])) {
				return ProjectConst.ERROR(String.format("重命名文件%s出现错误", paths[0]));
			}
		}
		File entityFile = new File(this.getPathXml(this.name));
		// Creates missing directories such as datadictionary/tables under the layer's GOT
		// directory; the result of mkdirs is not checked.
		entityFile.getParentFile().mkdirs();
		FileUtils.writeDocumentToFile(entityFile, this.entity.getDocument());
		// addEntity rereads the id from the files of the whole layer chain, so the model ends up
		// with the topmost definition, not necessarily this element.
		getGOTManager().addEntity(this.entityType.name(), this.id);
		return ProjectConst.TRUE;
	}

	/**
	 * 实体XML文件的路径：name为实体文件在GOT目录中的相对路径（不含.xml），子类加上所在的目录，如menus/
	 */
	protected String getPathXml(String name) {
		// For a Table named Customer this yields <GOT dir>/datadictionary/tables/Customer.xml,
		// after the Table override has added the directory prefix.
		return new File(getGOTDir(), name + ".xml").getAbsolutePath();
	}

	/**
	 * 实体Java文件的路径：name为相对实体代码所在层目录的路径，子类加上所在的目录及类名前缀
	 */
	protected String getPathJava(String name, String suffix) {
		// Resolved against getSourceDir, so the result also depends on modifiedLayer; e.g. name
		// "tables/Customer" with suffix ".java" in non-solution layer sys gives
		// SERVER_PATH_JAVA/layers/sys/tables/Customer.java.
		return new File(getSourceDir(), name + suffix).getAbsolutePath();
	}

	/**
	 * The default hooks accept everything and do nothing; subclasses override them to veto delete
	 * or sync, report a save validation message, or save and delete related resources.
	 */
	protected boolean validateDeleteOther() {
		return true;
	}

	/**
	 * @return 空串为校验通过，否则为错误信息
	 */
	protected String validateSaveOther() {
		return "";
	}

	protected boolean validateSyncOther() {
		return true;
	}

	protected boolean saveOther() {
		return true;
	}

	protected boolean deleteOther() {
		return true;
	}

	/**
	 * 实体改名时，把原名称的实体文件（存在时）列入重命名
	 */
	protected void beforeSaveForSVN() {
		listFilesForSVN = new ArrayList<String>();
		// Only a renamed existing entity needs a rename: orig holds the saved name, this.name the
		// edited one, and both paths use the current modifiedLayer.
		if (orig != null && !orig.attributeValue("name").equals(this.name)) {
			String origPathXML = this.getPathXml(orig.attributeValue("name"));
			// If the old file is absent nothing is queued and the file is simply written under the
			// new name.
			if (FileIO.exists(origPathXML)) {
				listFilesForSVN.add(origPathXML + "|" + this.getPathXml(this.name));
			}
		}
	}

	public String getSimpleName() {
		return ObjectContainer.getInstance(GOTEntityManager.class).getEntitySimpleName(this.name);
	}

	public String getModifiedLayer() {
		return this.entity.attributeValue("modifiedLayer");
	}

	public String getCreatedLayer() {
		return this.entity.attributeValue("createdLayer");
	}

	/**
	 * GOTEntityManager decides from the id alone; getSolution, isFinal, getGOTDir and getSourceDir
	 * all branch on this result.
	 */
	public boolean isSolutionEntity() {
		return ObjectContainer.getInstance(GOTEntityManager.class).isSolutionEntityId(this.id);
	}

	/**
	 * 方案实体所属的方案：id中最后一个"."之前的部分；方案插件层创建的实体为其插件所属的方案
	 */
	public String getSolution() {
		if (!isSolutionEntity()) {
			return null;
		}
		// Example: id "crm.Customer" gives prefix "crm"; for an entity created in plg the prefix
		// is a plugin name and is mapped to its solution. An id without a dot makes lastIndexOf
		// return -1 and substring throw.
		String prefix = this.id.substring(0, this.id.lastIndexOf("."));
		if ("plg".equals(getCreatedLayer())) {
			return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(prefix).getSolutionName();
		}
		return prefix;
	}

	/**
	 * 方案插件层创建的实体所属的方案插件：id中最后一个"."之前的部分
	 */
	public String getSolutionPlugin() {
		if (!isSolutionEntity() || !"plg".equals(getCreatedLayer())) {
			return null;
		}
		return this.id.substring(0, this.id.lastIndexOf("."));
	}

	/**
	 * 实体对客户端是否可见：实体元素的public属性不为false
	 */
	public boolean isPublic() {
		// A missing public attribute counts as public; only the exact text "false" hides the
		// entity.
		return !"false".equals(this.entity.attributeValue("public"));
	}

	/**
	 * 实体是否为最终定义：其修改层（方案实体为所在方案、方案插件或扩展）不是源码形式部署
	 */
	public boolean isFinal() {
		// Solution entities modified in app, plg or ext check the deployment mode of their own
		// solution, plugin or extension; every other case falls back to the deployment mode of the
		// modifiedLayer itself.
		String modifiedLayer = getModifiedLayer();
		if (isSolutionEntity()) {
			if ("app".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(getSolution())
						.getDeploymentMode() != SolutionDeploymentMode.Source;
			} else if ("plg".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(getSolutionPlugin())
						.getDeploymentMode() != SolutionPluginDeploymentMode.Source;
			} else if ("ext".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(getSolution())
						.getDeploymentMode() != SolutionExtensionDeploymentMode.Source;
			}
		}
		return ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(modifiedLayer)
				.getDeploymentMode() != LayerDeploymentMode.Source;
	}

	/**
	 * 实体文件所在的GOT目录
	 */
	private File getGOTDir() {
		// app maps to the solution's GOT directory, plg to the plugin's within its solution, ext
		// to the solution's extension; non-solution entities and other layers use the layer GOT
		// directory.
		String modifiedLayer = getModifiedLayer();
		if (isSolutionEntity()) {
			if ("app".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionLocator.class).getSolutionGOTDir(getSolution());
			} else if ("plg".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginGOTDir(getSolution(), getSolutionPlugin());
			} else if ("ext".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionGOTDir(getSolution());
			}
		}
		return ObjectContainer.getInstance(LayerLocator.class).getLayerGOTDir(modifiedLayer);
	}

	/**
	 * 实体Java代码所在的目录：方案、方案插件、扩展的源码目录，层的为TargetProject.SERVER_PATH_JAVA下的layers/&lt;层名称&gt;
	 */
	private File getSourceDir() {
		String modifiedLayer = getModifiedLayer();
		if (isSolutionEntity()) {
			if ("app".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(getSolution());
			} else if ("plg".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(getSolution(), getSolutionPlugin());
			} else if ("ext".equals(modifiedLayer)) {
				return ObjectContainer.getInstance(SolutionExtensionLocator.class).getSolutionExtensionSourceDir(getSolution());
			}
		}
		// Non-solution Java sources sit under SERVER_PATH_JAVA/layers/<modifiedLayer>.
		return new File(TargetProject.SERVER_PATH_JAVA, "layers/" + modifiedLayer);
	}

	private static GOTManager getGOTManager() {
		return ObjectContainer.getInstance(GOTManager.class);
	}
}
