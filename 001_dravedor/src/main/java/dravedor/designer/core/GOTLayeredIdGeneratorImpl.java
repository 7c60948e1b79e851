/*
 * Hands out the next entity id for the layer currently being edited in the designer. For the app,
 * plg and ext layers, it checks that the edited solution, plugin or extension is set, exists and
 * is deployed as source. It then delegates to that kind's own generator, passing the solution or
 * plugin name. Any other layer must be editable by the current user. Its id comes from a counter
 * in the layer's got/Ids.xml, which is read, incremented and saved on each call. All editing
 * context is read from DesignerContext through ObjectContainer.
 */
package dravedor.designer.core;

import dravedor.designer.core.extension.SolutionExtensionGOTIdGenerator;
import dravedor.designer.core.plugin.SolutionPluginGOTIdGenerator;
import dravedor.designer.core.solution.SolutionGOTIdGenerator;
import dravedor.designer.got.GOTManager;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinitionManager;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * GOT，面向分层系统中GOT id生成器
 * @feature 分层，layered
 */
class GOTLayeredIdGeneratorImpl implements GOTIdGenerator {

	
	/**
	 * Synchronized, so calls on the same instance cannot interleave. This matters most for the
	 * load, increment and save of Ids.xml below.
	 */
	@Override
	public synchronized String getId(EntityType entityType) {
		
		String currentLayer = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		// The three named layers never reach the Ids.xml path. Each validates its target and
		// returns the id from its own generator.
		if("app".equals(currentLayer)) {
			DesignerContext ctx = ObjectContainer.getInstance(DesignerContext.class);
			if(StringUtils.isBlank(ctx.getEditSolution()))
				throw new ERPException(ERPExceptionType.ERROR,"未设置编辑方案");
			// The solution must be known to SolutionDefinitionManager and deployed as Source;
			// otherwise an ERROR exception naming it is thrown before any id is requested.
			if(!ObjectContainer.getInstance(SolutionDefinitionManager.class).solutionExists(ctx.getEditSolution()))
				throw new ERPException(ERPExceptionType.ERROR,String.format("系统中不存在%s方案",ctx.getEditSolution()));
			SolutionDefinition solutionDefinition = ObjectContainer.getInstance(SolutionDefinitionManager.class).getSolution(ctx.getEditSolution());
			if(solutionDefinition.getDeploymentMode()!=SolutionDeploymentMode.Source)
				throw new ERPException(ERPExceptionType.ERROR,String.format("%s方案非源码形式部署",solutionDefinition.getSolutionName()));
			SolutionGOTIdGenerator SolutionGOTIdGenerator = ObjectContainer.getInstance(SolutionGOTIdGenerator.class);
			return SolutionGOTIdGenerator.getId(solutionDefinition.getSolutionName(),entityType);
		}
		else if("plg".equals(currentLayer)) {
			DesignerContext ctx = ObjectContainer.getInstance(DesignerContext.class);
			// Same checks as the app branch, but against the edited solution plugin and
			// SolutionPluginDefinitionManager.
			if(StringUtils.isBlank(ctx.getEditSolutionPlugin()))
				throw new ERPException(ERPExceptionType.ERROR,"未设置编辑方案插件");
			if(!ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).solutionPluginExists(ctx.getEditSolutionPlugin()))
				throw new ERPException(ERPExceptionType.ERROR,String.format("系统中不存在%s方案插件",ctx.getEditSolutionPlugin()));
			SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(ctx.getEditSolutionPlugin());
			if(solutionPlugin.getDeploymentMode()!=SolutionPluginDeploymentMode.Source)
				throw new ERPException(ERPExceptionType.ERROR,String.format("%s方案插件非源码形式部署",solutionPlugin.getName()));
			SolutionPluginGOTIdGenerator SolutionGOTIdGenerator = ObjectContainer.getInstance(SolutionPluginGOTIdGenerator.class);
			return SolutionGOTIdGenerator.getId(solutionPlugin.getName(),entityType);
		}
		else if("ext".equals(currentLayer)) {
			DesignerContext ctx = ObjectContainer.getInstance(DesignerContext.class);
			if(StringUtils.isBlank(ctx.getEditSolution()))
				throw new ERPException(ERPExceptionType.ERROR,"未设置编辑方案");
			// The extension is looked up by the edited solution's name. The name passed to the
			// extension generator is the base solution name read from the extension definition.
			if(!ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).solutionExtensionExists(ctx.getEditSolution()))
				throw new ERPException(ERPExceptionType.ERROR,String.format("系统中不存在%s方案扩展",ctx.getEditSolution()));
			SolutionExtensionDefinition solutionExtension = ObjectContainer.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(ctx.getEditSolution());
			if(solutionExtension.getDeploymentMode()!=SolutionExtensionDeploymentMode.Source)
				throw new ERPException(ERPExceptionType.ERROR,String.format("%s方案扩展非源码形式部署",solutionExtension.getSolutionDefinition().getSolutionName()));
			SolutionExtensionGOTIdGenerator solutionExtensionGOTIdGenerator = ObjectContainer.getInstance(SolutionExtensionGOTIdGenerator.class);
			return solutionExtensionGOTIdGenerator.getId(solutionExtension.getSolutionDefinition().getSolutionName(), entityType);
		}
		else if(!ObjectContainer.getInstance(LayerAuthorizationManager.class).canEdit(currentLayer))
			throw new ERPException(ERPExceptionType.WARN,String.format("当前运行层为：%s，您并没有当前层的编辑权限！",currentLayer));
		
		String layerName = ObjectContainer.getInstance(DesignerContext.class).getEditLayer();
		// The counter file is got/Ids.xml under the layer's model directory.
		File file = new File(ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layerName).getLayerModelDir(),"got/Ids.xml");
		
		String pathIds = file.getAbsolutePath();
		Document doc = FileIOXML.loadDocument(pathIds);
		String xpath = null;
		// With no type attribute on the root, the file is single-user and the counter is the
		// root's Id child whose type matches the entity type. With type multi-user, the counter is
		// the Id under the User element of the current edit user. Any other type value is
		// rejected.
		if(doc.getRootElement().attribute("type")==null)
			xpath = String.format("Id[@type='%s']",entityType);
		else {
			String idsType = doc.getRootElement().attribute("type").getValue();
			//判断单用户还是多用户，这里只分析多用户
			if("multi-user".equals(idsType)) {
				String userId = ObjectContainer.getInstance(DesignerContext.class).getEditUserId();
				xpath = String.format("User[@id='%s']/Id[@type='%s']", userId,entityType);
			}
			else
				throw new ERPException("Ids.xml文件的格式不正确");
		}

		// The path is relative to the root. If no node matches, idElement stays null and control
		// falls through to the error at the end.
		Element idElement = (Element) doc.getRootElement().selectSingleNode(xpath);
		if(idElement!=null){
			String sId = idElement.attribute("next").getValue();
			// The stored next value must not already belong to an entity known to GOTManager;
			// otherwise the same id would be handed out twice.
			if(ObjectContainer.getInstance(GOTManager.class).getEntity(sId)!=null)
				throw new ERPException("与之前的entityId存在重复"+sId+"...");										
			// next must parse as a decimal long. For example, with next="1005" the attribute
			// becomes "1006" and "1005" is returned.
			Long nextId = Long.valueOf(sId);
			nextId = nextId + 1;
			idElement.attribute("next").setValue(nextId.toString());
			// The id is returned only after the incremented counter has been saved. If
			// saveDocument returns false, the id is not handed out and the exception below is
			// thrown.
			if(FileIOXML.saveDocument(pathIds, doc)) {
				return sId;
			}
		}
		// Reached when no counter node matched or the save failed.
		throw new ERPException(ERPExceptionType.ERROR,String.format("获取%s类型节点Id错误",entityType.name()));
	}

}
