/*
 * Parses Class elements with only the base parser's common handling; supports accepts only
 * non-null elements named exactly Class.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * Class节点解析器，只有实体的公共属性
 */
class Dom4jClassParser extends Dom4jParserBase<GOT_Class> {

	@Override
	public boolean supports(Element element) {
		return element != null && "Class".equals(element.getName());
	}
}
