/*
 * Validates an entity's XML text against the XSD for its type. It picks a classpath schema by type
 * and adds the GOT namespace to the root element. It then encodes the text with the charset from
 * its XML prolog before passing the bytes to XMLHelper.schemaVerify.
 */
package dravedor.gdt.util;

import dravedor.designer.utils.XMLHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;

import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class GOTSchemaValidator {

	/**
	 * 校验实体定义数据与Schema文件是否匹配
	 */
	public static boolean validateSchemaMatche(EntityType entityType, String entityXml) {
		// A null type or blank XML returns false without loading any schema.
		if (entityType == null) {
			return false;
		}
		if (StringUtils.isBlank(entityXml)) {
			return false;
		}

		URL schemaUrl = null;
		if (entityType == EntityType.Enum) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/Enum.xsd");
		} else if (entityType == EntityType.DataType) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/DataType.xsd");
		} else if (entityType == EntityType.Table) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/Table.xsd");
		} else if (entityType == EntityType.Form) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/Form.xsd");
		} else if (entityType == EntityType.MenuItem) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/MenuItem.xsd");
		} else if (entityType == EntityType.Menu) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/Menu.xsd");
		} else if (entityType == EntityType.Class) {
			schemaUrl = GOTSchemaValidator.class.getResource("/Schema/GOT/Class.xsd");
		} else if (entityType == EntityType.Report) {
			schemaUrl = XMLHelper.class.getResource("/Schema/GOT/Report.xsd");
		} else {
			// Any other type raises ERPException rather than returning false.
			throw new ERPException(String.format("%s类型节点暂不支持Schema校验", entityType));
		}
		entityXml = entityXml.replaceFirst("<" + entityType, String.format("<%s xmlns='%s'", entityType.name(), "http://www.vendor.example/GOT"));
		// The bytes use the charset declared in the XML prolog, or UTF-8 when none is declared.
		return XMLHelper.schemaVerify(entityXml.getBytes(declaredCharset(entityXml)), schemaUrl);
	}

	private static Charset declaredCharset(String xml) {
		// Matches only a prolog at the very start, after optional whitespace or a BOM, and
		// captures the encoding name. For example, encoding="GBK" yields GBK.
		Matcher m = Pattern.compile("^[\\s\\uFEFF]*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']").matcher(xml);
		if (m.find()) {
			try {
				return Charset.forName(m.group(1));
			} catch (IllegalArgumentException e) {
				// unknown or unsupported name: fall back to the XML default
			}
		}
		// Used when there is no prolog, no encoding attribute, or an unknown name.
		return StandardCharsets.UTF_8;
	}
}
