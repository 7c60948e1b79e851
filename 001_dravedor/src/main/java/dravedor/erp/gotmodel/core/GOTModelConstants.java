/*
 * Holds String.format patterns that turn a layer name and an entity name into the dotted class
 * name, package name or source file path of generated layer code. Entity kinds come in groups:
 * classes, jobs, data types, tables with their Base classes, maps, forms with FormBase and data
 * source classes, and reports. The DRAVEDOR_STARDARD patterns fix dravedor.erp as the package
 * root. Their FULLNAME and PACKAGE patterns take the layer first, while their JAVA_PATH and
 * PACKAGE_PATH patterns take a root folder before the layer. The SOLUTION patterns have the same
 * shape but take the solution package or folder as the first argument. All arguments are
 * positional, so callers must pass them in the order of the %s slots.
 */
package dravedor.erp.gotmodel.core;

/**
 * Only static String constants live here; LayeredGOTEntityManagerImpl.getEntityType(Class) reads
 * the package prefix below.
 */
public final class GOTModelConstants {
	public static final String DRAVEDOR_ERP = "dravedor.erp";
	/**
	 * getEntityType(Class) checks a class's package against this prefix before reading the last
	 * package segment; because of the trailing dot, a package named exactly dravedor.erp.layers
	 * does not match.
	 */
	public static final String DRAVEDOR_STARDARD_GOT_CLASS_PACKAGE_PREFIX = "dravedor.erp.layers.";

	//class
	public static final String DRAVEDOR_STARDARD_CLASS_FULLNAME_FORMAT = "dravedor.erp.layers.%s.classes.%s";
	/**
	 * Example: root "src", layer "sys" and class "Foo" give
	 * "src/dravedor/erp/layers/sys/classes/Foo.java". The folders mirror CLASS_FULLNAME_FORMAT for
	 * the same layer.
	 */
	public static final String DRAVEDOR_STARDARD_CLASS_JAVA_PATH = "%s/dravedor/erp/layers/%s/classes/%s.java";
	/**
	 * PACKAGE_FORMAT is FULLNAME_FORMAT without the class name and takes only the layer;
	 * PACKAGE_PATH is the folder that holds the JAVA_PATH file and takes root then layer. The same
	 * pairing holds for jobs, data types, tables and maps.
	 */
	public static final String DRAVEDOR_STARDARD_CLASS_PACKAGE_FORMAT = "dravedor.erp.layers.%s.classes";
	public static final String DRAVEDOR_STARDARD_CLASS_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/classes";
	
	//job
	public static final String DRAVEDOR_STARDARD_JOB_FULLNAME_FORMAT = "dravedor.erp.layers.%s.jobs.%s";
	public static final String DRAVEDOR_STARDARD_JOB_JAVA_PATH = "%s/dravedor/erp/layers/%s/jobs/%s.java";
	public static final String DRAVEDOR_STARDARD_JOB_PACKAGE_FORMAT = "dravedor.erp.layers.%s.jobs";
	public static final String DRAVEDOR_STARDARD_JOB_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/jobs";
	
	//datatype
	public static final String DRAVEDOR_STARDARD_DATATYPE_FULLNAME_FORMAT = "dravedor.erp.layers.%s.datatypes.DataType_%s";
	/**
	 * The file and class put DataType_ in front of the given name, so pass the bare name: "Amount"
	 * gives DataType_Amount.java. getDataTypeClass and getEntitySimpleName add or strip the same
	 * prefix.
	 */
	public static final String DRAVEDOR_STARDARD_DATATYPE_JAVA_PATH = "%s/dravedor/erp/layers/%s/datatypes/DataType_%s.java";
	public static final String DRAVEDOR_STARDARD_DATATYPE_PACKAGE_FORMAT = "dravedor.erp.layers.%s.datatypes";
	public static final String DRAVEDOR_STARDARD_DATATYPE_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/datatypes";
	
	//table
	public static final String DRAVEDOR_STARDARD_TABLE_FULLNAME_FORMAT = "dravedor.erp.layers.%s.tables.%s";
	public static final String DRAVEDOR_STARDARD_TABLE_JAVA_PATH = "%s/dravedor/erp/layers/%s/tables/%s.java";
	public static final String DRAVEDOR_STARDARD_TABLE_PACKAGE_FORMAT = "dravedor.erp.layers.%s.tables";
	public static final String DRAVEDOR_STARDARD_TABLE_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/tables";
	/**
	 * Table base classes live in a base subpackage and put Base before the table name: layer "sys"
	 * and table "Cust" give "dravedor.erp.layers.sys.tables.base.BaseCust".
	 */
	public static final String DRAVEDOR_STARDARD_TABLE_BASE_FULLNAME_FORMAT = "dravedor.erp.layers.%s.tables.base.Base%s";
	public static final String DRAVEDOR_STARDARD_TABLE_BASE_JAVA_PATH = "%s/dravedor/erp/layers/%s/tables/base/Base%s.java";
	public static final String DRAVEDOR_STARDARD_TABLE_BASE_PACKAGE_FORMAT = "dravedor.erp.layers.%s.tables.base";
	public static final String DRAVEDOR_STARDARD_TABLE_BASE_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/tables/base";
	
	//map
	public static final String DRAVEDOR_STARDARD_MAP_FULLNAME_FORMAT = "dravedor.erp.layers.%s.maps.%s";
	public static final String DRAVEDOR_STARDARD_MAP_JAVA_PATH = "%s/dravedor/erp/layers/%s/maps/%s.java";
	public static final String DRAVEDOR_STARDARD_MAP_PACKAGE_FORMAT = "dravedor.erp.layers.%s.maps";
	public static final String DRAVEDOR_STARDARD_MAP_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/maps";
	
	//form
	public static final String DRAVEDOR_STARDARD_FORM_FULLNAME_FORMAT = "dravedor.erp.layers.%s.forms.%s.Form_%s";
	/**
	 * Forms use the form name twice, once as their own package folder and once after Form_.
	 * Example: layer "sys" and form "Sales" give "dravedor.erp.layers.sys.forms.Sales.Form_Sales".
	 * getEntityType(Class) relies on that folder equalling the name after Form_.
	 */
	public static final String DRAVEDOR_STARDARD_FORM_JAVA_PATH = "%s/dravedor/erp/layers/%s/forms/%s/Form_%s.java";
	public static final String DRAVEDOR_STARDARD_FORM_PACKAGE_FORMAT = "dravedor.erp.layers.%s.forms.%s";
	public static final String DRAVEDOR_STARDARD_FORM_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/forms/%s";
	/**
	 * The prefix pattern stops at the forms segment, which is what getEntityType(Class) cuts a
	 * form class package down to before mapping it to EntityType.Form.
	 */
	public static final String DRAVEDOR_STARDARD_FORM_PACKAGE_PREFIX_FORMAT = "dravedor.erp.layers.%s.forms";
	public static final String DRAVEDOR_STARDARD_FORM_PACKAGE_PREFIX_PATH = "%s/dravedor/erp/layers/%s/forms";
	
	/**
	 * Takes layer, form name, form name: layer "sys" and form "Sales" give
	 * "dravedor.erp.layers.sys.forms.Sales.base.FormBase_Sales", beside the form in a base
	 * subpackage.
	 */
	public static final String DRAVEDOR_STARDARD_FORMBASE_FULLNAME_FORMAT = "dravedor.erp.layers.%s.forms.%s.base.FormBase_%s";
	public static final String DRAVEDOR_STARDARD_FORMBASE_JAVA_PATH = "%s/dravedor/erp/layers/%s/forms/%s/base/FormBase_%s.java";
	
	//form datasource
	public static final String DRAVEDOR_STARDARD_FORM_DATASOURCE_FULLNAME_FORMAT = "dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s";
	/**
	 * Takes root, layer, form, form, data source: form "Sales" and data source "Lines" end in
	 * "forms/Sales/datasource/Form_Sales_DataSource_Lines.java". getFormDataSource builds the same
	 * class name from the form class name instead of from these patterns.
	 */
	public static final String DRAVEDOR_STARDARD_FORM_DATASOURCE_JAVA_PATH = "%s/dravedor/erp/layers/%s/forms/%s/datasource/Form_%s_DataSource_%s.java";
	/**
	 * The base data source sits one level deeper, in datasource/base, and uses DataSourceBase_ in
	 * place of DataSource_.
	 */
	public static final String DRAVEDOR_STARDARD_FORM_DATASOURCE_BASE_FULLNAME_FORMAT = "dravedor.erp.layers.%s.forms.%s.datasource.base.Form_%s_DataSourceBase_%s";
	public static final String DRAVEDOR_STARDARD_FORM_DATASOURCE_BASE_JAVA_PATH = "%s/dravedor/erp/layers/%s/forms/%s/datasource/base/Form_%s_DataSourceBase_%s.java";
	
	//report
	public static final String DRAVEDOR_STARDARD_REPORT_FULLNAME_FORMAT = "dravedor.erp.layers.%s.reports.%s.Report_%s";
	/**
	 * Reports follow the form layout, with a folder named after the report and a Report_ prefix;
	 * getEntityType(Class) trims that folder by the length of the name after Report_.
	 */
	public static final String DRAVEDOR_STARDARD_REPORT_JAVA_PATH = "%s/dravedor/erp/layers/%s/reports/%s/Report_%s.java";
	public static final String DRAVEDOR_STARDARD_REPORT_PACKAGE_FORMAT = "dravedor.erp.layers.%s.reports.%s";
	public static final String DRAVEDOR_STARDARD_REPORT_PACKAGE_PATH = "%s/dravedor/erp/layers/%s/reports/%s";
	
	/**
	 * Solution formats take the solution package as their first argument in place of dravedor.erp.
	 * Example: solution "x.y", layer "sys" and class "Foo" give "x.y.layers.sys.classes.Foo".
	 */
	public static final String SOLUTION_CLASS_FULLNAME_FORMAT = "%s.layers.%s.classes.%s";
	/**
	 * The solution JAVA_PATH has no dravedor/erp folders, so its first argument is the solution's
	 * own source folder: "out", "sys" and "Foo" give "out/layers/sys/classes/Foo.java".
	 */
	public static final String SOLUTION_CLASS_JAVA_PATH = "%s/layers/%s/classes/%s.java";
	public static final String SOLUTION_CLASS_PACKAGE_FORMAT = "%s.layers.%s.classes";
	public static final String SOLUTION_CLASS_PACKAGE_PATH = "%s/layers/%s/classes";
	
	//job
	public static final String SOLUTION_JOB_FULLNAME_FORMAT = "%s.layers.%s.jobs.%s";
	public static final String SOLUTION_JOB_JAVA_PATH = "%s/layers/%s/jobs/%s.java";
	public static final String SOLUTION_JOB_PACKAGE_FORMAT = "%s.layers.%s.jobs";
	public static final String SOLUTION_JOB_PACKAGE_PATH = "%s/layers/%s/jobs";
	
	//datatype
	public static final String SOLUTION_DATATYPE_FULLNAME_FORMAT = "%s.layers.%s.datatypes.DataType_%s";
	public static final String SOLUTION_DATATYPE_JAVA_PATH = "%s/layers/%s/datatypes/DataType_%s.java";
	public static final String SOLUTION_DATATYPE_PACKAGE_FORMAT = "%s.layers.%s.datatypes";
	public static final String SOLUTION_DATATYPE_PACKAGE_PATH = "%s/layers/%s/datatypes";
	
	//table
	public static final String SOLUTION_TABLE_FULLNAME_FORMAT = "%s.layers.%s.tables.%s";
	public static final String SOLUTION_TABLE_JAVA_PATH = "%s/layers/%s/tables/%s.java";
	public static final String SOLUTION_TABLE_PACKAGE_FORMAT = "%s.layers.%s.tables";
	public static final String SOLUTION_TABLE_PACKAGE_PATH = "%s/layers/%s/tables";
	/**
	 * Uses the same Base prefix and base subpackage as the standard table base, under the solution
	 * package.
	 */
	public static final String SOLUTION_TABLE_BASE_FULLNAME_FORMAT = "%s.layers.%s.tables.base.Base%s";
	public static final String SOLUTION_TABLE_BASE_JAVA_PATH = "%s/layers/%s/tables/base/Base%s.java";
	public static final String SOLUTION_TABLE_BASE_PACKAGE_FORMAT = "%s.layers.%s.tables.base";
	public static final String SOLUTION_TABLE_BASE_PACKAGE_PATH = "%s/layers/%s/tables/base";
	
	//map
	public static final String SOLUTION_MAP_FULLNAME_FORMAT = "%s.layers.%s.maps.%s";
	public static final String SOLUTION_MAP_JAVA_PATH = "%s/layers/%s/maps/%s.java";
	public static final String SOLUTION_MAP_PACKAGE_FORMAT = "%s.layers.%s.maps";
	public static final String SOLUTION_MAP_PACKAGE_PATH = "%s/layers/%s/maps";
	
	//form
	public static final String SOLUTION_FORM_FULLNAME_FORMAT = "%s.layers.%s.forms.%s.Form_%s";
	/**
	 * Takes solution folder, layer, form, form; the form name is passed twice so that the folder
	 * and the Form_ class name agree.
	 */
	public static final String SOLUTION_FORM_JAVA_PATH = "%s/layers/%s/forms/%s/Form_%s.java";
	public static final String SOLUTION_FORM_PACKAGE_FORMAT = "%s.layers.%s.forms.%s";
	public static final String SOLUTION_FORM_PACKAGE_PATH = "%s/layers/%s/forms/%s";
	public static final String SOLUTION_FORM_PACKAGE_PREFIX_FORMAT = "%s.layers.%s.forms";
	public static final String SOLUTION_FORM_PACKAGE_PREFIX_PATH = "%s/layers/%s/forms";
	
	public static final String SOLUTION_FORMBASE_FULLNAME_FORMAT = "%s.layers.%s.forms.%s.base.FormBase_%s";
	public static final String SOLUTION_FORMBASE_JAVA_PATH = "%s/layers/%s/forms/%s/base/FormBase_%s.java";
	
	//form datasource
	public static final String SOLUTION_FORM_DATASOURCE_FULLNAME_FORMAT = "%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s";
	/**
	 * The arguments run as in the standard data source pattern with the solution in front:
	 * solution, layer, form, form, data source.
	 */
	public static final String SOLUTION_FORM_DATASOURCE_JAVA_PATH = "%s/layers/%s/forms/%s/datasource/Form_%s_DataSource_%s.java";
	public static final String SOLUTION_FORM_DATASOURCE_BASE_FULLNAME_FORMAT = "%s.layers.%s.forms.%s.datasource.base.Form_%s_DataSourceBase_%s";
	public static final String SOLUTION_FORM_DATASOURCE_BASE_JAVA_PATH = "%s/layers/%s/forms/%s/datasource/base/Form_%s_DataSourceBase_%s.java";
	
	//report
	public static final String SOLUTION_REPORT_FULLNAME_FORMAT = "%s.layers.%s.reports.%s.Report_%s";
	/**
	 * As for standard reports, the report name is passed twice, once for its folder and once after
	 * Report_.
	 */
	public static final String SOLUTION_REPORT_JAVA_PATH = "%s/layers/%s/reports/%s/Report_%s.java";
	public static final String SOLUTION_REPORT_PACKAGE_FORMAT = "%s.layers.%s.reports.%s";
	public static final String SOLUTION_REPORT_PACKAGE_PATH = "%s/layers/%s/reports/%s";

	
}
