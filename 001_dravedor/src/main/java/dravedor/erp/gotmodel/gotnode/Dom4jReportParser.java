/*
 * Recognizes only elements named Report. All parsing is inherited unchanged from Dom4jParserBase.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

/**
 * Report节点解析器，只有实体的公共属性
 */
class Dom4jReportParser extends Dom4jParserBase<GOT_Report> {

	@Override
	public boolean supports(Element element) {
		// A null element is rejected before the name check, so this method never throws on null
		// input.
		return element != null && "Report".equals(element.getName());
	}
}
