package dravedor.gdt.util;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;
import com.ximpleware.XPathEvalException;
import com.ximpleware.XPathParseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * VTDNav辅助
 * 
 */
public abstract class VTDUtils{
	
	/**
	 * 解析xml文件
	 * @param xmlPath
	 * @return
	 * @throws IOException
	 * @throws VTDException
	 */
	public static VTDNav parseXML(Path xmlPath) throws IOException,VTDException{
		// A null or missing path fails here, before any bytes are read.
		if(xmlPath == null || Files.notExists(xmlPath))
			throw new FileNotFoundException(String.format("%s文件未找到！", xmlPath));
		
		byte[] docBytes = Files.readAllBytes(xmlPath);
		return parseXML(docBytes);
	}
	
	/**
	 * 解析xml内容
	 * @param xml
	 * @return
	 * @throws IOException
	 * @throws VTDException
	 */
	public static VTDNav parseXML(byte[] xml) throws IOException,VTDException{
		VTDGen gen = new VTDGen();
		gen.setDoc(xml);
		// false turns namespace awareness off, so prefixed names are matched as plain text.
		gen.parse(false);
		return gen.getNav();
	}
	
	/**
	 * 节点名称
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static String getName(VTDNav nav) throws NavException{
		return nav.toString(nav.getCurrentIndex());
	}
	
	/**
	 * 判断是否有此属性
	 * @param nav
	 * @param attributeName
	 * @return
	 * @throws NavException
	 */
	public static boolean hasAttribute(VTDNav nav,String attributeName) throws NavException{
		return nav.hasAttr(attributeName);
	}
	
	/**
	 * 获取属性
	 * @param nav
	 * @param attributeName
	 * @return
	 * @throws NavException
	 */
	public static String getAttributeValue(VTDNav nav,String attributeName) throws NavException{
		String value = null;
		int valueIndex = nav.getAttrVal(attributeName);
		// getAttrVal gives -1 for an absent attribute, so callers get null rather than an
		// exception.
		if(valueIndex != -1) value = nav.toString(valueIndex);
		
		return value;
	}
	
	/**
	 * 获取当前元素所有的属性键值对
	 * @param nav
	 * @return
	 * @throws PilotException 
	 * @throws NavException 
	 */
	public static Map<String,String> getAttributes(VTDNav nav) throws PilotException, NavException{
		// LinkedHashMap keeps attributes in document order; an attribute whose value index is -1
		// is kept with a null value.
		Map<String,String> attributes = new LinkedHashMap<>();
		AutoPilot pilot = new AutoPilot(nav);
		pilot.selectAttr("*");
		int index = -1;
		while((index = pilot.iterateAttr()) != -1){
			String attrName = nav.toString(index);
			int valueIndex = nav.getAttrVal(attrName);
			if(valueIndex != -1){
				attributes.put(attrName, nav.toString(valueIndex));
			}else{
				attributes.put(attrName, null);
			}
		}
		pilot.resetXPath();
		
		return attributes;
	}

	/**
	 * 游标移动到根节点
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static boolean toRootElement(VTDNav nav) throws NavException{
		// The direction codes passed to toElement are VTDNav's constants: 0 root, 1 parent, 2
		// first child, 4 next sibling, 5 previous sibling.
		return toElement(nav, null,0);
	}
	
	/**
	 * 游标移动到父节点，注意：不能移动到文档级节点
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static boolean toParent(VTDNav nav) throws NavException{
		// At the root element this returns false without moving, so the cursor never reaches the
		// document node.
		if(nav.getRootIndex() != nav.getCurrentIndex())
			return toElement(nav, null,1);
		
		return false;
	}

	/**
	 * 游标移动到第一个子元素
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static boolean toFirstChildElement(VTDNav nav) throws NavException{
		return toFirstChildElement(nav, null);
	}
	
	/**
	 * 游标移动到第一个子元素
	 * @param nav
	 * @param elementName
	 * @return
	 * @throws NavException
	 */
	public static boolean toFirstChildElement(VTDNav nav,String elementName) throws NavException{
		return toElement(nav, elementName,2);
	}
	/**
	 * 游标移动到前一个兄弟元素
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static boolean toPrevSiblingElement(VTDNav nav) throws NavException{
		return toPrevSiblingElement(nav, null);
	}
	/**
	 * 游标移动到前一个兄弟元素
	 * @param nav
	 * @param elementName
	 * @return
	 * @throws NavException
	 */
	public static boolean toPrevSiblingElement(VTDNav nav,String elementName) throws NavException{
		return toElement(nav, elementName,5);
	}
	/**
	 * 游标移动到下一兄弟元素
	 * @param nav
	 * @return
	 * @throws NavException
	 */
	public static boolean toNextSiblingElement(VTDNav nav) throws NavException{
		return toNextSiblingElement(nav,null);
	}
	/**
	 * 游标移动到下一兄弟元素
	 * @param nav
	 * @param elementName
	 * @return
	 * @throws NavException
	 */
	public static boolean toNextSiblingElement(VTDNav nav,String elementName) throws NavException{
		return toElement(nav, elementName,4);
	}
	
	private static boolean toElement(VTDNav nav,String elementName,int direction) throws NavException{
		// A null, empty or whitespace-only name matches any element; otherwise only elements with
		// that name are taken.
		if(StringUtils.isBlank(elementName)) return nav.toElement(direction);
		else return nav.toElement(direction,elementName);
	}
	
	/**
	 * 游标移动到符合xpath的元素
	 * @param nav
	 * @param xpath
	 * @return
	 * @throws XPathParseException
	 * @throws XPathEvalException
	 * @throws NavException
	 */
	public static boolean toXPathElement(VTDNav nav,String xpath) throws XPathParseException, XPathEvalException, NavException{
		AutoPilot pilot = new AutoPilot(nav);
		pilot.selectXPath(xpath);
		// On a match evalXPath leaves the cursor on the first hit, and later hits are not visited;
		// -1 means no match.
		int index = pilot.evalXPath();
		pilot.resetXPath();
		if(index != -1)
			return true;
		return false;
	}
	
	/**
	 * 输出到xml文本
	 * @param nav
	 * @return
	 * @throws IOException
	 */
	public static String asXML(VTDNav nav) throws IOException{
		try(ByteArrayOutputStream out = new ByteArrayOutputStream()){
			nav.dumpXML(out);
			out.flush();
			// The dumped bytes are decoded as UTF-8, so documents in other encodings come back
			// garbled.
			return out.toString("UTF-8");
		}
	}
	
	/**
	 * 获取当前位置的xml内容
	 * @param nav
	 * @return
	 * @throws NavException
	 * @throws IOException
	 */
	public static String dumpFragment(VTDNav nav) throws NavException, IOException {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
			// Covers only the element at the cursor, not the whole document.
			nav.dumpFragment(bos);
            return bos.toString("utf-8");
		}
	}

	/**
	 * 转义
	 * @param content
	 * @return
	 */
	public static String escapeChar(String content){
		// content must not be null. Only angle brackets are replaced, e.g. "a<b" becomes "a&lt;b";
		// ampersands and quotes pass through.
		return content.replace("<", "&lt;").replace(">", "&gt;");
	}
}
