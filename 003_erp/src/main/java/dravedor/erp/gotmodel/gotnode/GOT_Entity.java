/*
 * Base for stored model entities, adding a version number, the created and modified layer names
 * and the raw XML text to the id and name from GOT_Node.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

public abstract class GOT_Entity extends GOT_Node {
	/**版本号*/
	protected int version;
	
	/**创建图层*/
	protected String createdLayer;
	
	/**修改图层*/
	protected String modifiedLayer;
	
	/**Xml内容*/
	protected String xmlText;
	
	/**版本号*/
	public int getVersion() {
		return version;
	}
	
	/**创建图层*/
	public String getCreatedLayer() {
		return createdLayer;
	}

	/**修改图层*/
	public String getModifiedLayer() {
		return modifiedLayer;
	}

	/**Xml内容*/
	public String getEntityXml() {
		return xmlText;
	}

	/**实体类型*/
	public abstract EntityType getEntityType();
}
