/*
 * Entity subclass that places its XML file under datadictionary/datatypes/ in the GOT directory,
 * inheriting all save, delete and sync logic.
 */
package dravedor.designer.got;

import org.dom4j.Document;

/**
 * DataType实体，XML文件在GOT目录的datadictionary/datatypes/下
 */
public class DataType extends Entity {

	public DataType(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	protected String getPathXml(String _name) {
		return super.getPathXml("datadictionary/datatypes/" + _name);
	}
}
