/*
 * Turns a Report condition element into a report file and returns its path. callReport looks up
 * the report instance by name and then calls init, fetch, setReportName and generate in that
 * order. The order matters because each step reads what the earlier ones set: init sets
 * entityName, the flags and a fresh result; fetch fills result; setReportName sets the template
 * base name; generate uses all of them. generate finds a jasper, xls or xlsx template on the
 * classpath and fills it with result's parameters and record maps, using JasperReports or Jxls.
 * The file lands in a reports folder under the framework tmp dir, and the caller gets
 * "@tmp/reports/" plus the file name.
 */
package dravedor.erp.gotmodel.report;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTModel;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DataTypeHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.util.OfficeService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleXlsReportConfiguration;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jxls.common.Context;
import org.jxls.formula.StandardFormulaProcessor;
import org.jxls.transform.Transformer;
import org.jxls.util.JxlsHelper;

/**
 * Subclasses supply only fetch, which must fill result's parameters and records before generate
 * reads them.
 */
@Deprecated
public abstract class DravedorReport implements GOTModel {
	/**
	 * These are compared with FilenameUtils.getExtension output, which has no dot; the template
	 * path ends with a dot, so the suffix is appended directly.
	 */
	private static final String TEMPLATE_SUFFIX_JASPER = "jasper";
	private static final String TEMPLATE_SUFFIX_XLS = "xls";
	private static final String TEMPLATE_SUFFIX_XLSX = "xlsx";
	/**
	 * Set from the condition's name attribute. It also serves as the output file name prefix and
	 * as the key for finding the hosting layer and solution.
	 */
	private String entityName;
	
	@Override
	public String getName() {
		return entityName;
	}

	protected String resultPath;
	/**
	 * Maps each ReportField name to its value cast by DataTypeHelper. A duplicate name keeps the
	 * last value. init fills it before fetch runs.
	 */
	protected Map<String, Object> reportFields;
	/**
	 * Maps each ReportQuery name to its Query child element, or to null if that child is absent.
	 */
	protected Map<String, Element> reportQueries;
	/**
	 * Template base name set by setReportName: the simple name for a solution entity, otherwise
	 * entityName.
	 */
	private String reportName;
	
	/**
	 * Jasper output takes the first true flag in the order PDF, Excel, Html. Jxls output accepts
	 * only Excel or PDF and prefers Excel.
	 */
	protected boolean printPDF;
	protected boolean printExcel;
	protected boolean printHtml;
	
	/**
	 * jxls专用，是否为多页表格报表
	 */
	protected boolean multiPage = false;
	/**
	 * jxls专用，分页记录数量
	 */
	protected int pageSize = -1;
	
	/**
	 * Replaced with an empty instance on each init, so records from an earlier call never leak
	 * into the next one.
	 */
	protected DravedorReportResult result;

	private static Logger log = Logger.getLogger(DravedorReport.class);

	/**
	 * A flag is true only when its attribute is exactly "true"; a missing or differently cased
	 * value gives false. The ReportFields child must exist, or element() returns null and the
	 * elements() call on it throws a NullPointerException.
	 */
	private void init(Element condition) {
		//Report节点属性：
		//name 报表名称
		//PDF 是否允许输出PDF格式
		//Excel 是否允许输出Excel格式
		//Html 是否允许输出Html格式
		
		//ReportFields 节点及其内容为报表输入字段
		//ReportQueries 节点及其内容为报表数据源查询条件 
		
		entityName = condition.attributeValue("name");
		
		String toPDF = condition.attributeValue("PDF");
		if ("true".equals(toPDF))
			printPDF = true;
		else printPDF = false;
		
		String toExcel = condition.attributeValue("Excel");
		if ("true".equals(toExcel))
			printExcel = true;
		else printExcel = false;
		
		String toHtml = condition.attributeValue("Html");
		if ("true".equals(toHtml))
			printHtml = true;
		else printHtml = false;
		
		List listFields = condition.element("ReportFields").elements("ReportField");
		
		reportFields = new HashMap<String, Object>();
		
		for (Object obj : listFields) {
			Element reportField = (Element)obj;
			
			String rfName = reportField.attributeValue("name");
			String rfType = reportField.attributeValue("type");
			String rfValue = reportField.attributeValue("value");
			
			// Both boolean arguments are passed as true. Conversion failures and unknown type
			// names are handled by DataTypeHelper and DravedorDataType.
			reportFields.put(rfName, DataTypeHelper.cast(DravedorDataType.getEnum(rfType), rfValue, true, true));
		}
		
		// The ReportQueries child must exist too (getEmptyReport adds it). Only each query's
		// Query child is kept, and a duplicate name keeps the last one.
		List listQueries = condition.element("ReportQueries").elements("ReportQuery");
		
		reportQueries = new HashMap<String, Element>();
		
		for (Object obj : listQueries) {
			Element reportQuery = (Element)obj;
			
			reportQueries.put(reportQuery.attributeValue("name"), reportQuery.element("Query"));
		}
		
		result = new DravedorReportResult();
	}
	
	/**
	 * Called after init, so subclasses can read reportFields, reportQueries and the flags here.
	 * They must add rows to result.records and values to result.parameters.
	 */
	protected abstract void fetch(CommandArg objCmdArg);
	
	/**
	 * Picks the engine from the template URL's extension, for example ".../Sales.jasper" gives
	 * "jasper" and the Jasper path. An extension other than the three known ones throws a WARN
	 * ERPException.
	 */
	private void generate() throws JRException, IOException {
		
		URL reportTemplateFile = loadReportTemplateResource();
		if(reportTemplateFile == null) {
			throw new ERPException(ERPExceptionType.WARN, String.format("模板文件不存在【%s】", reportName));
		}
		String templateSuffix = FilenameUtils.getExtension(reportTemplateFile.getPath());
		File reportFile = null;
		if(TEMPLATE_SUFFIX_JASPER.equals(templateSuffix)){
			reportFile = jasperExport(reportTemplateFile);
		}else if(TEMPLATE_SUFFIX_XLS.equals(templateSuffix)||TEMPLATE_SUFFIX_XLSX.equals(templateSuffix)) {
			reportFile = jxlsExport(reportTemplateFile);
		}else{
			throw new ERPException(ERPExceptionType.WARN, String.format("无法识别的模板文件【%s】", reportTemplateFile.getPath()));
		}

		// Both exporters write into the tmp reports folder, so the file name alone is enough to
		// build the "@tmp" relative path.
		resultPath = "@tmp/reports/" + reportFile.getName();
	}
	
	/**
	 * Builds "/<solution as path>/layers/<layer>/reports/<simple name>/<reportName>." and tries
	 * the jasper, xls and xlsx suffixes in that order; the first one found wins. For example,
	 * solution "a.b", layer "base" and simple name "Sales" give
	 * "/a/b/layers/base/reports/Sales/Sales.jasper" first. A non-solution entity uses
	 * "dravedor/erp" as the root.
	 */
	private URL loadReportTemplateResource() {
		String hostingLayer = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityHostingLayer(EntityType.Report, entityName);
		String templateResourcePath;
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		if(gotEntityManager.isSolutionEntityName(entityName)) {
			String solutionName = gotEntityManager.getEntityHostingSolutionByName(entityName);
			templateResourcePath = String.format(String.format("/%s/layers/%s/reports/%s/%s.", 
					solutionName.replace(".", "/"), hostingLayer, gotEntityManager.getEntitySimpleName(entityName), reportName));
		}else {
			templateResourcePath = String.format(String.format("/%s/layers/%s/reports/%s/%s.", 
					"dravedor.erp".replace(".", "/"), hostingLayer, entityName, reportName));
		}
		log.debug("ReportTemplatePath："+templateResourcePath);
		//JasperTemplate
		URL resource = this.getClass().getResource(templateResourcePath+TEMPLATE_SUFFIX_JASPER);
		//JXLSTemplate
		if(resource==null) resource = this.getClass().getResource(templateResourcePath+TEMPLATE_SUFFIX_XLS);
		// Returns null when no suffix matches, and generate turns that into a "template missing"
		// WARN.
		if(resource==null) resource = this.getClass().getResource(templateResourcePath+TEMPLATE_SUFFIX_XLSX);
		return resource;
	}

	/**
	 * Loads a compiled JasperReport and passes each record's fields map as one row. With no
	 * records it uses JREmptyDataSource, whose default constructor yields one empty row, so the
	 * detail band still prints once.
	 */
	private File jasperExport(URL templateFileURL) throws IOException, JRException {
		InputStream templateStream = null;
		try {
			templateStream = templateFileURL.openStream();
			JasperReport jasperReport = (JasperReport)JRLoader.loadObject(templateStream);
			List records = new ArrayList();
			for(DravedorReportRecord record:result.records){
				records.add(record.fields);
			}
			JRDataSource dataSource;
			if(records.isEmpty()) {
				dataSource = new JREmptyDataSource();
			}else {
				dataSource = new JRMapCollectionDataSource(records);
			}
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, result.parameters, dataSource);
			File targetFile = null;
			Exporter exporter = null;
			// tmp/reports is created on demand. A random UUID in each file name keeps repeated
			// runs of the same report apart.
			File parentFile = new File(FrameworkEnvironment.getTmpDir(),"/reports");
			if(!parentFile.exists()) {
				parentFile.mkdirs();
			}
			if(printPDF) {
				targetFile = new File(parentFile, String.format("%s_%s.pdf", entityName, UUID.randomUUID().toString()));
				exporter = new JRPdfExporter();
			}else if(printExcel) {
				targetFile = new File(parentFile, String.format("%s_%s.xls", entityName, UUID.randomUUID().toString()));
				exporter = new JRXlsExporter();
				SimpleXlsReportConfiguration configuration = new SimpleXlsReportConfiguration();
				// Puts all pages on one sheet instead of one sheet per page, and leaves the cell
				// background unforced.
				configuration.setOnePagePerSheet(false);
				configuration.setWhitePageBackground(false);
				((JRXlsExporter) exporter).setConfiguration(configuration);
			}else if(printHtml) {
				targetFile = new File(parentFile, String.format("%s_%s.html", entityName, UUID.randomUUID().toString()));
				exporter = new HtmlExporter();
			}else {
				// Thrown before any output file is created when all three flags are false.
				throw new ERPException(ERPExceptionType.WARN, "报表输出类型未设置");
			}
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			// HtmlExporter needs an HTML output wrapper; the PDF and XLS exporters write through a
			// plain output stream wrapper.
			if(exporter instanceof HtmlExporter) {
				exporter.setExporterOutput(new SimpleHtmlExporterOutput(targetFile));
			}else {
				exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(targetFile));
			}
			exporter.exportReport();
			return targetFile;
		}finally {
			if(templateStream!=null) {
				try {
					templateStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies every parameter into the Jxls context as a variable. Rows go in as "records", or as
	 * "pages" of PageInfo when multiPage is set. An Html-only request fails at the first check.
	 */
	private File jxlsExport(URL templateFileURL) throws IOException {
		if(!printExcel&&!printPDF) {
			throw new ERPException(ERPExceptionType.WARN, "JXLS只允许输出excel、pdf类型报表");
		}
		org.jxls.common.Context context = new org.jxls.common.Context();
		Iterator<Map.Entry<String, Object>> parameterIterator = result.parameters.entrySet().iterator();
		while(parameterIterator.hasNext()) {
			Map.Entry<String,Object> parameterEntry = parameterIterator.next();
			context.putVar(parameterEntry.getKey(), parameterEntry.getValue());
		}
		List records = new ArrayList();
		for(DravedorReportRecord record:result.records){
			records.add(record.fields);
		}
		//分页表格报表加上index字段
		if(multiPage) {
			// Only -1 is treated as unset. Any other value is used as the page length as given.
			if(pageSize==-1) {
				throw new ERPException(ERPExceptionType.WARN, "未设置分页记录条数pageSize");
			}
			List pages = new ArrayList();
			if(records.size()==0) {
				throw new ERPException("数据为空，无法导出");
			}
			// This is a ceiling division. For example, 25 records with pageSize 10 give 25%10=5,
			// so pageCount=2+1=3.
			int pageCount = 0;
			if(records.size()%this.pageSize==0) {
				pageCount = records.size()/pageSize;
			}else {
				pageCount = records.size()/pageSize+1;
			}
			//需要填充空记录的模板记录
			Map emptyRecord = new HashMap();
			// The blank row template takes its keys from the first record only. It is used to pad
			// the last page, so every page holds exactly pageSize rows.
			for(Object key:((Map)records.get(0)).keySet()) {
				emptyRecord.put(key, "");
			}
			for(int i=0;i<pageCount;i++) {
				PageInfo pageInfo = new PageInfo(pageCount, i+1);
				for(int j=i*this.pageSize;j<i*this.pageSize+this.pageSize;j++) {
					Map recordMap;
					if(j < records.size())
						recordMap = (Map)records.get(j);
					else {
						recordMap = new HashMap();
						recordMap.putAll(emptyRecord);
					}
					int index = j-i*this.pageSize+1;
					// The original record maps themselves get the "index" key added. For example,
					// i=1 and j=13 give index 13-10+1=4.
					recordMap.put("index", index);
					
					pageInfo.addPageData(recordMap);
				}
				pages.add(pageInfo);
			}
			//将分页后数据输出到context中
			context.putVar("pages", pages);
		}else {
			context.putVar("records", records);
		}
		
		File targetFile = null;
		// The output keeps the template's own extension, xls or xlsx, so the workbook format
		// matches the template.
		File reportFile = new File(FrameworkEnvironment.getTmpDir(), String.format("/reports/%s_%s.%s", entityName, UUID.randomUUID().toString(), FilenameUtils.getExtension(templateFileURL.getPath())));
		if(!reportFile.getParentFile().exists()) {
			reportFile.getParentFile().mkdirs();
		}
		InputStream templateStream = null;
		OutputStream targetStream = null;
		try {
			templateStream = templateFileURL.openStream();
			targetStream = new FileOutputStream(reportFile);
			JxlsHelper jxlsHelper = JxlsHelper.getInstance();
			Transformer transformer = jxlsHelper.createTransformer(templateStream, targetStream);
			// Removes the template sheet from the output and evaluates formulas with the standard
			// processor. The workbook is written to targetStream, which is closed in finally
			// before any PDF conversion reads the file.
			jxlsHelper
				.setDeleteTemplateSheet(true)
				.setFormulaProcessor(new StandardFormulaProcessor());
			jxlsHelper.processTemplate(context, transformer);
			
		}finally {
			if(templateStream!=null) {
				try {
					templateStream.close();
				} catch (IOException e) {
				}
			}
			if(targetStream!=null) {
				try {
					targetStream.close();
				} catch (IOException e) {
				}
			}
		}
		if(printExcel) {
			targetFile = reportFile;
		}else if(printPDF) {
			// The PDF gets the spreadsheet's base name with ".pdf", in the same folder; the
			// spreadsheet file itself is kept.
			targetFile = new File(reportFile.getParentFile(), FilenameUtils.getBaseName(reportFile.getName())+".pdf");
			ObjectContainer.getInstance(OfficeService.class).excel2Pdf(reportFile, targetFile);
		}
		
		return targetFile;
	}

	/**
	 * Must run before generate, because loadReportTemplateResource uses reportName as the template
	 * file's base name.
	 */
	private void setReportName() {
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		if(gotEntityManager.isSolutionEntityName(entityName)) {
			reportName = gotEntityManager.getEntitySimpleName(entityName);
		}else {
			reportName = entityName;
		}
	}

	private final String getResultPath() {
		return resultPath;
	}

	/**
	 * Any failure, including a WARN ERPException from generate, is rethrown as an ERPException
	 * whose message carries the cause's localized message.
	 */
	public static String callReport(Element condition, CommandArg objCmdArg) {
		try {
			String reportName = condition.attributeValue("name");
			DravedorReport report = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getReport(reportName);
			report.init(condition);
			report.fetch(objCmdArg);
			report.setReportName();
			report.generate();
			log.debug(report.getResultPath());
			return report.getResultPath();
		}catch(Exception e) {
			throw new ERPException(String.format("生成报表失败：%s", e.getLocalizedMessage()), e);
		}
	}

	/**
	 * The root element must be a Report node such as the one built by
	 * DravedorReportHelper.getEmptyReport.
	 */
	public static String callReport(String strCondition, CommandArg objCmdArg) {
		// Parse errors become an ERPException, so callers see a single exception type for a bad
		// condition string.
		Document doc;
		try {
			doc = DocumentHelper.parseText(strCondition);
		} catch (DocumentException e) {
			throw new ERPException("condition XML解析出错", e);
		}

		Element condition = doc.getRootElement();
		
		return callReport(condition, objCmdArg);
	}

	/**
	 * Neither lifecycle hook is used by reports; both return null.
	 */
	@Override
	public Object beforeInit() {
		return null;
	}

	@Override
	public CommandResult afterInit(CommandArg objCmdArg) {
		return null;
	}

}
