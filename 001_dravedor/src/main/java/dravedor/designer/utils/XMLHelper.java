/*
 * Validates XML bytes against a W3C XML Schema loaded from a URL; an invalid document gives false,
 * and a read failure becomes an ERPException.
 */
package dravedor.designer.utils;

import dravedor.erp.framework.exception.ERPException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * XML工具
 */
public final class XMLHelper {

	private XMLHelper() {
	}

	/**
	 * 用XML Schema校验XML，符合时返回true，不符合时返回false
	 */
	public static boolean schemaVerify(byte[] xml, URL xsd) {
		try {
			// The schema is compiled again on every call.
			SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd).newValidator()
					.validate(new StreamSource(new ByteArrayInputStream(xml)));
			return true;
		} catch (SAXException e) {
			return false;
		} catch (IOException e) {
			throw new ERPException(String.format("读取Schema文件%s出现错误", xsd), e);
		}
	}
}
