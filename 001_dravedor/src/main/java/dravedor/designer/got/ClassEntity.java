/*
 * Entity subclass that keeps its XML file under classes/ in the GOT directory and inherits
 * everything else.
 */
package dravedor.designer.got;

import org.dom4j.Document;

/**
 * Class实体，XML文件在GOT目录的classes/下
 */
public class ClassEntity extends Entity {

	public ClassEntity(EntityOperation _opr, Document _doc) {
		super(_opr, _doc);
	}

	protected String getPathXml(String _name) {
		return super.getPathXml("classes/" + _name);
	}
}
