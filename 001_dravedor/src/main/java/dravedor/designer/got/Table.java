/*
 * Entity subclass that stores its XML file under datadictionary/tables/ of the GOT directory and
 * inherits everything else.
 */
package dravedor.designer.got;

import org.dom4j.Document;

/**
 * Table实体，XML文件在GOT目录的datadictionary/tables/下
 */
public class Table extends Entity {

	public Table(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	protected String getPathXml(String _name) {
		return super.getPathXml("datadictionary/tables/" + _name);
	}
}
