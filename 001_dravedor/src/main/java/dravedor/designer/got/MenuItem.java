/*
 * Describes the menu item entity for the designer. The XML path sits under "menuitems/<name>" and
 * the Java path under "menuitems/MenuItem_<simple name>". The three validation hooks always pass.
 * Save and delete hooks are inherited. Before an SVN save, a changed name is recorded as an "old
 * path|new path" entry in the inherited listFilesForSVN.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;

import org.dom4j.Document;

public class MenuItem extends Entity {

	public MenuItem(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	public MenuItem(EntityOperation _opr, String _id) {
		super(_opr, EntityType.MenuItem, _id);
	}

	protected String getPathXml(String _name) {
		String tmp =  "menuitems/" + _name;
		return super.getPathXml(tmp) ;
	}

	/**
	 * Unlike the XML path, the file part is the manager's simple name with a "MenuItem_" prefix.
	 */
	protected String getPathJava(String _name, String suffix) {
		GOTEntityManager mgr = (GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(_name);
		String tmp = "menuitems/MenuItem_" + simpleName;
		return super.getPathJava(tmp, suffix) ;
	}
	
	protected boolean validateDeleteOther() {
		return true;
	}

	protected String validateSaveOther() {
		return "";
	}
	
	protected boolean validateSyncOther() {
		return true;
	}
	
	
	/**
	 * 对于XML 做出处理
	 */
	protected void beforeSaveForSVN() {
		// 重置临时变量
		listFilesForSVN = new ArrayList<String>();
		// A new entity has no stored copy, so no XML move is queued.
		if(orig == null){
			// 新增 Entity,不需要处理
			return; 
		} else {
			// Renaming "A" to "B" queues getPathXml("A") + "|" + getPathXml("B") when the old XML
			// file exists.
			if( orig.attributeValue("name").equals(entity.attributeValue("name")) == false) {
				// 变更名称,需要处理XML
				String origName = orig.attributeValue("name");
				String newName = this.name;
				String origPathXML = this.getPathXml(origName);
				String newPathXML = this.getPathXml(newName);
				if(FileIO.exists(origPathXML)){
					listFilesForSVN.add(origPathXML + "|" +newPathXML);	
				}
				return;
			} else {
				// 未变更名称,不需要处理XML
			}
		}
		
	}
	
}
