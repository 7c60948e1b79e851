/*
 * Entity subclass whose XML file is stored under forms/ in the GOT directory; all other behaviour
 * is inherited.
 */
package dravedor.designer.got;

import org.dom4j.Document;

/**
 * Form实体，XML文件在GOT目录的forms/下
 */
public class Form extends Entity {

	public Form(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	protected String getPathXml(String _name) {
		return super.getPathXml("forms/" + _name);
	}
}
