/*
 * Entity subclass keeping its XML file under datadictionary/enums/ of the GOT directory; save,
 * delete and sync come from Entity.
 */
package dravedor.designer.got;

import org.dom4j.Document;

/**
 * Enum实体，XML文件在GOT目录的datadictionary/enums/下
 */
public class EnumEntity extends Entity {

	public EnumEntity(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	protected String getPathXml(String _name) {
		return super.getPathXml("datadictionary/enums/" + _name);
	}
}
