/*
 * Describes the menu entity for the designer. Its XML path sits under "menus/<name>", its Java
 * path under "menus/<simple name>", and the inherited path methods finish both. Every validation,
 * save and delete hook here succeeds and does nothing. Before an SVN save, a rename is recorded as
 * an "old path|new path" entry in the inherited listFilesForSVN.
 */
package dravedor.designer.got;

import dravedor.designer.core.GOTEntityManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.tools.io.FileIO;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;

import org.dom4j.Document;

public class Menu extends Entity {

	public Menu(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	public Menu(EntityOperation _opr, String _id) {
		super(_opr, EntityType.Menu, _id);
	}

	protected String getPathXml(String _name) {
		String tmp = "menus/" + _name;
		return super.getPathXml(tmp);
	}

	/**
	 * The simple name comes from the shared GOTEntityManager instance, so this path can differ
	 * from the XML path, which keeps the full name.
	 */
	protected String getPathJava(String _name, String suffix) {
		GOTEntityManager mgr = (GOTEntityManager) ObjectContainer.getInstance(GOTEntityManager.class);
		String simpleName = mgr.getEntitySimpleName(_name);
		String tmp = "menus/" + simpleName;
		return super.getPathJava(tmp, suffix);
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
	
	protected boolean saveOther() {
		return true;
	}
	
	protected boolean deleteOther() {
		return true;
	}

	
	/**
	 * 对于XML 做出处理
	 */
	protected void beforeSaveForSVN() {
		// 重置临时变量
		listFilesForSVN = new ArrayList<String>();
		// A brand-new entity has no stored copy, so nothing can be renamed.
		if(orig == null){
			// 新增 Entity,不需要处理
			return; 
		} else {
			// Renaming "A" to "B" adds getPathXml("A") + "|" + getPathXml("B"), but only when the
			// old XML file exists.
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
