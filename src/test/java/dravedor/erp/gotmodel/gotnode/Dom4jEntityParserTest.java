/*
 * Parses a fixed set of sys-layer model XML files with Dom4jEntityParser and checks the typed
 * entities it builds. The set holds an enum, a string data type, two related tables, a form, a
 * menu item, a menu, a class and a report. parseSysModel feeds all the files in one call and
 * indexes the results by id for the first two tests, while the form test parses its single file
 * through the typed overload. References between entities are checked only as the ids stored in
 * them. The last test writes a table file with no version attribute into a temporary directory and
 * expects the parser to refuse it.
 */
package dravedor.erp.gotmodel.gotnode;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 用Dom4jEntityParser解析sys层的GOT模型（每种实体在其目录下），并检查缺少必需属性的文件被拒绝。
 * 实体间的引用经GOTManager解析，这里只检查引用的id。
 */
class Dom4jEntityParserTest {

	/**
	 * A relative path, resolved against the working directory the tests run in.
	 */
	private static final File GOT_DIR = new File("dravedor/Project/Server/DravedorERP/WEB-INF/layers/sys/model/got");

	/**
	 * Each pair is an entity's folder under GOT_DIR and its file name without .xml, which is also
	 * the expected entity name.
	 */
	private static final String[][] ENTITY_FILES = {
			{ "datadictionary/enums", "RateType" },
			{ "datadictionary/datatypes", "CurrencyCode" },
			{ "datadictionary/tables", "Currency" },
			{ "datadictionary/tables", "ExchangeRate" },
			{ "forms", "Currency" },
			{ "menuitems", "Currency" },
			{ "menus", "SysMain" },
			{ "classes", "CurrencyHelper" },
			{ "reports", "ExchangeRateReport" }, };

	private Map<String, GOT_Entity> parseSysModel() {
		List<File> files = new ArrayList<>();
		for (String[] entityFile : ENTITY_FILES) {
			files.add(new File(GOT_DIR, entityFile[0] + "/" + entityFile[1] + ".xml"));
		}
		// One call parses all files; the result must hold one entity per file, in file order,
		// which the index-based loop below relies on.
		List<GOT_Entity> entitys = new Dom4jEntityParser().parser(files);
		assertEquals(files.size(), entitys.size());
		Map<String, GOT_Entity> byId = new HashMap<>();
		for (int i = 0; i < entitys.size(); i++) {
			// 文件名即实体名
			assertEquals(ENTITY_FILES[i][1], entitys.get(i).getName());
			assertNotNull(entitys.get(i).getEntityXml());
			// Keyed by entity id, such as 10000001 for RateType and 30000001 for Currency; a
			// repeated id would replace the earlier entry.
			byId.put(entitys.get(i).getId(), entitys.get(i));
		}
		return byId;
	}

	@Test
	void parsesEnumDataTypeMenuItemMenuClassAndReport() {
		Map<String, GOT_Entity> entitys = parseSysModel();

		GOT_Enum rateType = (GOT_Enum) entitys.get("10000001");
		assertEquals(EntityType.Enum, rateType.getEntityType());
		assertEquals("汇率类型", rateType.getLabel());
		assertEquals("ComboBox", rateType.getDisplayStyle());
		assertEquals(3, rateType.getEnumItems().size());
		// Item id "2" holds value 1, so an item's id and its value are different numbers.
		assertEquals(1, rateType.getEnumItem("2").getValue());

		GOT_DataTypeString currencyCode = (GOT_DataTypeString) entitys.get("20000001");
		assertEquals(EntityType.DataType, currencyCode.getEntityType());
		assertEquals(DravedorDataType.TypeString, currencyCode.getDravedorDataType());
		assertFalse(currencyCode.hasExtends());
		assertEquals("币种", currencyCode.getLabel());
		// Currency codes are stored in 3 characters, shown 6 wide and forced to upper case.
		assertEquals(3, currencyCode.getStringSize());
		assertEquals(6, currencyCode.getDisplayLength());
		assertEquals(GOT_Property_ChangeCase.Upper, currencyCode.getChangeCase());
		// The data type points at table 30000001, field 3, which the table test confirms is
		// Currency.Code; deletes are validated against that relation.
		assertEquals("30000001", currencyCode.getDataTypeRelation().table_refid);
		assertEquals("3", currencyCode.getDataTypeRelation().field_refid);
		assertTrue(currencyCode.getDataTypeRelation().isValidateDelete());

		GOT_MenuItem menuItem = (GOT_MenuItem) entitys.get("50000001");
		assertEquals(GOT_Property_MenuItemSource.Form, menuItem.getSourceType());
		// The menu item opens form 40000001, the Currency form.
		assertEquals("40000001", menuItem.source_refid);

		// 嵌套的菜单项只在其直接上级下出现一次
		GOT_Menu menu = (GOT_Menu) entitys.get("60000001");
		assertEquals("系统", menu.getLabel());
		// The menu has one top-level node, and menu item 50000001 is referenced by just one node.
		assertEquals(1, menu.getMenuNodes().size());
		assertEquals(1, menu.getMenuRefMenuItems("50000001").size());
		// Node 2 sits under the node labelled 基础资料, and node 1 is a submenu with one child. Node
		// 3's parent is the very same node-2 object, not a copy.
		GOT_Menu.MenuNode finance = menu.getMenuNode("2");
		assertEquals("基础资料", finance.getParentMenuNode().getLabel());
		assertEquals(1, ((GOT_Menu.MenuSub) menu.getMenuNode("1")).getMenuNodes().size());
		assertSame(finance, menu.getMenuNode("3").getParentMenuNode());

		// The class and the report are checked only for their entity type and Java class.
		assertEquals(EntityType.Class, entitys.get("80000001").getEntityType());
		assertInstanceOf(GOT_Class.class, entitys.get("80000001"));
		assertEquals(EntityType.Report, entitys.get("73000001").getEntityType());
		assertInstanceOf(GOT_Report.class, entitys.get("73000001"));
	}

	@Test
	void parsesTwoTablesInAOneToManyRelation() {
		Map<String, GOT_Entity> entitys = parseSysModel();
		GOT_DataTypeString currencyCode = (GOT_DataTypeString) entitys.get("20000001");

		GOT_Table currency = (GOT_Table) entitys.get("30000001");
		assertEquals(EntityType.Table, currency.getEntityType());
		assertEquals("币种", currency.getLabel());
		// The Currency table has four fields in all, RecId among them.
		assertEquals(4, currency.getTableFields().size());
		// Looking up by name and by field id "3" gives the same object, and the field keeps a back
		// reference to its table.
		GOT_Table.TableField code = currency.getTableFieldByName("Code");
		assertInstanceOf(GOT_Table.TableFieldString.class, code);
		assertSame(currency, code.getTable());
		assertSame(code, currency.getTableField("3"));
		assertTrue(((GOT_Table.TableFieldString) code).isNotNull());
		// Code can be set only when a record is created; RecId can never be edited.
		assertEquals(GOT_Property_AllowEdit.OnlyOnCreate, ((GOT_Table.TableFieldString) code).getAllowEdit());
		assertEquals(GOT_Property_AllowEdit.Never, ((GOT_Table.TableFieldComplex) currency.getTableFieldByName("RecId")).getAllowEdit());
		assertEquals("CodeIdx", currency.getDefaultOrderBy().getName());
		// The auto-lookup field group has two items, with Code first.
		List<GOT_Table.TableFieldGroupItem> autoLookup = currency.getAutoLookupFieldGroup().getTableFieldGroupItems();
		assertEquals(2, autoLookup.size());
		assertSame(code, autoLookup.get(0).getRefTableField());

		// 关联的数据类型的主表字段即Currency.Code
		assertEquals(currency.getId(), currencyCode.getDataTypeRelation().table_refid);
		assertEquals(code.getId(), currencyCode.getDataTypeRelation().field_refid);

		// 多方：ExchangeRate.Currency继承主表的关键字数据类型
		GOT_Table exchangeRate = (GOT_Table) entitys.get("30000002");
		GOT_Table.TableField currencyField = exchangeRate.getTableFieldByName("Currency");
		// ExchangeRate.Currency extends the CurrencyCode data type, as Currency.Code does, so both
		// take its DravedorDataType.
		assertTrue(currencyField.hasExtends());
		assertEquals(currencyCode.getId(), currencyField.extends_refid);
		assertEquals(code.extends_refid, currencyField.extends_refid);
		assertEquals(currencyCode.getDravedorDataType(), currencyField.getDravedorDataType());

		// RateType is an enum field extending the enum 10000001.
		assertEquals(DravedorDataType.TypeEnum, exchangeRate.getTableFieldByName("RateType").getDravedorDataType());
		assertEquals("10000001", exchangeRate.getTableFieldByName("RateType").extends_refid);
		GOT_Table.TableFieldDate rateDate = (GOT_Table.TableFieldDate) exchangeRate.getTableFieldByName("RateDate");
		assertTrue(rateDate.getNotNull());
		assertEquals("yyyy-MM-dd", rateDate.getDisplayStyle());
		GOT_Table.TableFieldDecimal rate = (GOT_Table.TableFieldDecimal) exchangeRate.getTableFieldByName("Rate");
		// Rates keep 6 decimals but show 4, rounding half up, with no thousands separator.
		assertEquals(6, rate.getNumOfDecimals());
		assertEquals(4, rate.getDisplayDecimals());
		assertEquals(GOT_Property_RoundOff.HalfUp, rate.getRoundOff());
		assertFalse(rate.getThousandSeperator());

		// The default index has three items: the Currency field first and a descending third item.
		// Index id 1 is the one named CurrencyDateIdx.
		List<GOT_Table.TableIndex.TableIndexItem> indexItems = exchangeRate.getDefaultOrderBy().getIndexItems();
		assertEquals(3, indexItems.size());
		assertSame(currencyField, indexItems.get(0).getRefTableField());
		assertEquals(GOT_Property_SortOrder.DESC, indexItems.get(2).getSortOrder());
		assertSame(exchangeRate.getTableIndex("1"), exchangeRate.getTableIndexByName("CurrencyDateIdx"));
	}

	@Test
	void parsesTheFormOverBothTables() {
		// The typed overload parses one file and returns it already as a GOT_Form.
		GOT_Form form = new Dom4jEntityParser().parser(GOT_Form.class, new File(GOT_DIR, "forms/Currency.xml"));
		assertEquals("40000001", form.getId());
		assertEquals(GOT_Property_FormType.Normal, form.getFormType());
		assertEquals("币种及汇率", form.getFormTitle());

		// There are two root data sources. Currency has no relation source, while ExchangeRate
		// hangs off that same Currency object through an active relation.
		assertEquals(2, form.getFormDataSourceRoots().size());
		GOT_Form.FormDataSource currency = form.getFormDataSourceByName("Currency");
		GOT_Form.FormDataSourceRoot exchangeRate = (GOT_Form.FormDataSourceRoot) form.getFormDataSource("2");
		assertNull(((GOT_Form.FormDataSourceRoot) currency).getRelationSource());
		assertSame(currency, exchangeRate.getRelationSource());
		assertEquals(GOT_Property_RelationType.Active, exchangeRate.getRelationType());
		assertTrue(exchangeRate.isAllowEdit());
		assertEquals(4, exchangeRate.getDataSourceFields().size());
		assertEquals(DravedorDataType.TypeDecimal, exchangeRate.getDataSourceFieldByName("Rate").getDataType());
		// Looking up by table field id "3" finds the same field as looking up by the name
		// Currency.
		assertSame(exchangeRate.getDataSourceFieldByName("Currency"), exchangeRate.getDataSourceFieldByTableFieldId("3"));
		// The first relation item is a normal one, linking the two data sources.
		assertInstanceOf(GOT_Form.FormDataSource.FormDataSourceRelation.FormDataSourceRelationItemNormal.class,
				exchangeRate.getFormDataSourceRelationItems().get(0));

		GOT_Form.FormDesign design = form.getFormDesign();
		// Form items are numbered 1 to 9 with no gaps.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 }, design.getFormItemIds());
		GOT_Form.FormDesign.FormItem grid = design.getFormItemByName("ExchangeRateGrid");
		assertInstanceOf(GOT_Form.FormDesign.FormItem_DataGrid.class, grid);
		// The grid holds 4 child items, including item 6, the RateType enum editor. That editor is
		// bound to the ExchangeRate data source and takes its items from it.
		assertEquals(4, grid.getChildFormItems().size());
		GOT_Form.FormDesign.FormItem_EditorEnum rateType = (GOT_Form.FormDesign.FormItem_EditorEnum) design.getFormItem("6");
		assertSame(grid, rateType.getParentFormItem());
		assertSame(exchangeRate, rateType.getRefDataSource());
		assertEquals(GOT_Property_EnumSource.DataSource, rateType.getEnumSource());
		assertEquals(6, design.getFormItemsByType(GOT_Form.FormDesign.FormItem_Editor.class).size());
	}

	@Test
	void refusesAnEntityWithoutItsVersion(@TempDir Path dir) throws Exception {
		Path broken = dir.resolve("Broken.xml");
		// A table file with id, name and layer attributes but no version attribute.
		Files.write(broken, ("<Table id=\"30000099\" name=\"Broken\" createdLayer=\"sys\" modifiedLayer=\"sys\">"
				+ "<Properties/><TableFields/></Table>").getBytes(StandardCharsets.UTF_8));

		// The parser wraps the failure in an ERPException that names the file, with the
		// NumberFormatException from reading the missing number as its cause.
		ERPException e = assertThrows(ERPException.class,
				() -> new Dom4jEntityParser().parser(List.of(broken.toFile())));
		assertEquals("解析实体Broken.xml文件异常", e.getMessage());
		assertInstanceOf(NumberFormatException.class, e.getCause());
	}
}
