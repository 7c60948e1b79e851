/*
 * Thin wrappers over the framework's FileUtils for dom4j documents. Loading lets its ERPException
 * propagate; saving follows FileIO's style of logging the failure and returning false.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;

import org.dom4j.Document;

/**
 * 按路径读写XML文件。
 */
public class FileIOXML {

	private static Logger log = Logger.getLogger(FileIOXML.class);

	/**
	 * 读取XML文件为dom4j文档；读取或解析失败时抛出ERPException
	 */
	public static Document loadDocument(String path) {
		return FileUtils.readFileToDocument(new File(path));
	}

	/**
	 * 以缩进格式、UTF-8编码保存文档；失败时记录日志并返回false
	 */
	public static boolean saveDocument(String path, Document document) {
		try {
			// Only ERPException is caught here; any other runtime exception still propagates to
			// the caller.
			FileUtils.writeDocumentToFile(new File(path), document);
			return true;
		} catch (ERPException e) {
			log.error(String.format("保存XML文件%s出现错误", path), e);
			return false;
		}
	}
}
