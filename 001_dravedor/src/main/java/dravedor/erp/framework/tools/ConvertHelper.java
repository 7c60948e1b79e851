/*
 * Static helpers that convert between data forms: map values into a list, and dom4j documents or
 * elements to and from W3C DOM documents through dom4j's DOMReader and DOMWriter. Each XML method
 * returns null for a null input and wraps any conversion failure in ERPException.
 */
package dravedor.erp.framework.tools;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DOMReader;
import org.dom4j.io.DOMWriter;

public class ConvertHelper {

	private static Logger log = Logger.getLogger(ConvertHelper.class);

	/**
	 * 将Map结构数据按照Key value形式批量取值转换为List结构
	 * 
	 * @param map
	 * @return List
	 */
	public static List convertMapToList(Map map) {

		// Values come out in the map's key iteration order, one per key, and duplicate values are
		// kept; for example, {a=1, b=1} iterated as a then b gives [1, 1].
		List list = new ArrayList();

		Iterator it = map.keySet().iterator();
		// 遍历
		while (it.hasNext()) {
			Object key = it.next();
			// 按key 取值，将值添加到list中
			list.add(map.get(key));
		}
		return list;
	}

	/**
	 * 将org.w3c.dom.Document转换为dom4j Document
	 * 
	 * @param doc
	 * @return Document
	 */
	public static Document convertW3CToDom4j(org.w3c.dom.Document doc) {
		if(doc == null)
			return null;
		
		try {
			DOMReader xmlReader = new DOMReader();
			// 将DOM读取为DOM4J的Document
			Document changedDoc = xmlReader.read(doc);
			return changedDoc;
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}

	/**
	 * 将Document转换为org.w3c.dom.Document
	 * 
	 * @param doc
	 * @return
	 */
	public static org.w3c.dom.Document convertDom4jToW3C(Document doc) {
		if(doc == null)
			return null;
		
		try {
			DOMWriter d4Writer = new DOMWriter();
			org.w3c.dom.Document resultDoc;
			// 转换为w3c Document
			resultDoc = d4Writer.write(doc);
			return resultDoc;
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}

	/**
	 * 将Element转换为org.w3c.dom.Document
	 * 
	 * @param element
	 * @return
	 */
	public static org.w3c.dom.Document convertElementToW3C(Element element) {
		if(element == null)
			return null;
		
		try {
			DOMWriter d4Writer = new DOMWriter();
			// 创建一个doucment，将元素的副本添加给doucment
			Document doc = DocumentHelper.createDocument();
			//元素的属性，子节点都复制过来
			doc.add(element.createCopy());
			org.w3c.dom.Document resultDoc;
			// 转换为w3c Document
			resultDoc = d4Writer.write(doc);
			return resultDoc;
		} catch (Exception e) {
			throw new ERPException(e);
		}
	}

}
