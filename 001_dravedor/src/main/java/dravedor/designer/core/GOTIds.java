/*
 * Keeps per-type id counters in an XML file and sets up the folders an entity store needs.
 * createGOTDir makes the entity folders and writes Ids.xml with the first id of the given segment
 * for each type. nextId then returns the current next value and writes back next plus one.
 */
package dravedor.designer.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.io.FileIOXML;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT id文件（got/Ids.xml）：每种实体类型一个Id[@type][@next]，next为下一个分配的id。
 * id为两位类型码加六位序号，如Table为30000001；序号的首位为号段，层以其层级（根层为0）为号段，
 * 因此sys层的Table自30000001、obj层的Table自30100001开始编号。
 * @feature 分层
 */
public final class GOTIds {

	private GOTIds() {
	}

	/**
	 * 实体类型码：Enum 10、DataType 20、Table 30、Form 40、MenuItem 50、Menu 60、Report 73、Class 80
	 */
	public static String getTypeCode(EntityType entityType) {
		// Each code is two digits, and GOTEntityManagerImpl.getEntityType matches ids against
		// these prefixes with startsWith.
		switch (entityType) {
		case Enum:
			return "10";
		case DataType:
			return "20";
		case Table:
			return "30";
		case Form:
			return "40";
		case MenuItem:
			return "50";
		case Menu:
			return "60";
		case Report:
			return "73";
		case Class:
			return "80";
		default:
			throw new ERPException(ERPExceptionType.WARN, String.format("不支持的GOT实体类型：%s", entityType));
		}
	}

	/**
	 * 生成GOT目录：各类实体的目录及id文件，id文件中各类型的next为号段的第一个id
	 * @param gotDir GOT目录（model/got）
	 * @param segment 号段（0-9）
	 */
	public static void createGOTDir(File gotDir, int segment) {
		for (String entityDir : new String[] { "classes", "datadictionary/datatypes", "datadictionary/enums",
				"datadictionary/tables", "forms", "menus", "menuitems", "reports" }) {
			new File(gotDir, entityDir).mkdirs();
		}
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("Ids");
		// Every EntityType value gets an entry, so a value getTypeCode rejects makes this throw
		// before the file is written.
		for (EntityType entityType : EntityType.values()) {
			// Type code, one segment digit, then a five-digit sequence: Table with segment 1 gives
			// 30 + 1 + 00001 = 30100001, and a segment of 10 or more adds a digit.
			root.addElement("Id").addAttribute("type", entityType.name())
					.addAttribute("next", String.format("%s%d%05d", getTypeCode(entityType), segment, 1));
		}
		File idsFile = new File(gotDir, "Ids.xml");
		if (!FileIOXML.saveDocument(idsFile.getAbsolutePath(), doc)) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("生成id文件错误：%s", idsFile.getAbsolutePath()));
		}
	}

	/**
	 * 分配给定类型的下一个id，id文件中的next随之加一并保存
	 */
	public static synchronized String nextId(File idsFile, EntityType entityType) {
		// The method is synchronized on the class, so calls within one JVM never read the same
		// next value at the same time.
		if (!idsFile.exists()) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("不存在id文件：%s", idsFile.getAbsolutePath()));
		}
		Document doc = FileIOXML.loadDocument(idsFile.getAbsolutePath());
		Element idElement = (Element) doc.getRootElement().selectSingleNode(String.format("Id[@type='%s']", entityType));
		if (idElement != null) {
			String id = idElement.attributeValue("next");
			// next is parsed as a long and rewritten without padding: 30000001 is returned and
			// 30000002 is stored.
			idElement.addAttribute("next", Long.toString(Long.valueOf(id) + 1));
			if (FileIOXML.saveDocument(idsFile.getAbsolutePath(), doc)) {
				return id;
			}
		}
		// Reached when the type has no Id element or the save fails; after a failed save the
		// increment is dropped and no id is returned.
		throw new ERPException(ERPExceptionType.ERROR, String.format("获取%s类型节点Id错误", entityType.name()));
	}
}
