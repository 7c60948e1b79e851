/*
 * Turns an XML report condition into a report file in the temporary directory and returns its
 * path. callReport looks up the concrete report by name and runs its steps in a fixed order: init
 * reads the output flags, fields and queries from the condition; the subclass's fetch fills
 * result; setReportName sets the template name; and generate renders the file. generate finds a
 * .jasper, .xls or .xlsx template on the classpath, then exports it through JasperReports or JXLS.
 * init must run before fetch because it creates result, and setReportName must run before generate
 * because the template path uses reportName.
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
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;
import net.sf.jasperreports.engine.export.JRHtmlExporter;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;

import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jxls.common.Context;
import org.jxls.formula.StandardFormulaProcessor;
import org.jxls.transform.Transformer;
import org.jxls.util.JxlsHelper;
import org.xml.sax.SAXException;

public abstract class DravedorReport implements GOTModel {
	/**
	 * These suffixes are tried in this order when looking up the template, and generate also uses
	 * them to choose the exporter.
	 */
	private static final String TEMPLATE_SUFFIX_JASPER = "jasper";
	private static final String TEMPLATE_SUFFIX_XLS = "xls";
	private static final String TEMPLATE_SUFFIX_XLSX = "xlsx";
	private String entityName;
	
	protected String resultPath;
	/**
	 * Maps each ReportField name to its value, converted according to the field's type attribute;
	 * a repeated name keeps the last value.
	 */
	protected Map<String, Object> reportFields;
	/**
	 * Maps each ReportQuery name to its raw Query element; the element is stored without being
	 * evaluated.
	 */
	protected Map<String, org.dom4j.Element> reportQueries;
	
	/**
	 * The simple entity name for solution entities and the full entity name otherwise; it names
	 * the template file inside the report folder.
	 */
	private String reportName;
	/**
	 * When several flags are set, jasperExport prefers PDF, then Excel, then Html, while
	 * jxlsExport prefers Excel over PDF.
	 */
	protected boolean printPDF;
	protected boolean printExcel;
	protected boolean printHtml;
	/**
	 * multiPage and pageSize are read only by jxlsExport; a pageSize of -1 means it is unset and
	 * is rejected when multiPage is on.
	 */
	protected boolean multiPage = false;
	protected int pageSize = -1;
	
	/**
	 * Created fresh by init and filled by the subclass's fetch with records and parameters that
	 * both exporters read.
	 */
	protected DravedorReportResult result;
	
	private static Logger log = Logger.getLogger(DravedorReport.class);
	
	/**
	 * Returns null until init has read the name attribute.
	 */
	public String getName() {
		return this.entityName;
	}
	
	@Override
	public Object beforeInit() {
		return null;
	}

	/**
	 * Each output flag is true only for the exact attribute text "true", so a missing attribute or
	 * "TRUE" turns it off. The condition must contain ReportFields and ReportQueries child
	 * elements.
	 */
	private void init(Element condition) {
		entityName = condition.attributeValue("name");
		String toPDF = condition.attributeValue("PDF");
		if ("true".equals(toPDF)) {
			printPDF = true;
		} else {
			printPDF = false;
		}
		String toExcel = condition.attributeValue("Excel");
		if ("true".equals(toExcel)) {
			printExcel = true;
		} else {
			printExcel = false;
		}
		String toHtml = condition.attributeValue("Html");
		if ("true".equals(toHtml)) {
			printHtml = true;
		} else {
			printHtml = false;
		}
		List<Element> listFields = condition.element("ReportFields").elements("ReportField");
		reportFields = new HashMap<>();
		for (Element reportField : listFields) {
			String rfName = reportField.attributeValue("name");
			String rfType = reportField.attributeValue("type");
			String rfValue = reportField.attributeValue("value");
			reportFields.put(rfName, DataTypeHelper.cast(DravedorDataType.getEnum(rfType), rfValue, true, true));
		}
		List<Element> listQueries = condition.element("ReportQueries").elements("ReportQuery");
		reportQueries = new HashMap<>();
		for (Element reportQuery : listQueries) {
			String rqName = reportQuery.attributeValue("name");
			Element rqQuery = reportQuery.element("Query");
			reportQueries.put(rqName, rqQuery);
		}
		// A new result means data from an earlier call on the same instance is not carried over.
		result = new DravedorReportResult();
	}
	
	protected abstract void fetch(CommandArg arg);
	
	@Override
	public CommandResult afterInit(CommandArg arg) {
		return null;
	}
	 
	/**
	 * Picks the exporter from the extension of whichever template loadReportTemplateResource
	 * found, and fails with a warning if no template exists or the extension is not one of the
	 * three suffixes.
	 */
	private void generate() throws JRException, IOException {
		URL reportTemplateFile = this.loadReportTemplateResource();
		if (reportTemplateFile == null) {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("模板文件不存在【%s】", reportName));
		}
		String templateSuffix = FilenameUtils.getExtension(reportTemplateFile.getPath());
		File reportFile = null;
		if (TEMPLATE_SUFFIX_JASPER.equals(templateSuffix)) {
			reportFile = this.jasperExport(reportTemplateFile);
		} else if (TEMPLATE_SUFFIX_XLS.equals(templateSuffix) || TEMPLATE_SUFFIX_XLSX.equals(templateSuffix)) {
			reportFile = this.jxlsExport(reportTemplateFile); // 使用jxls导出
		} else {
			throw new ERPException(ERPExceptionType.WARN,
					String.format("无法识别的模板文件【%s】", reportTemplateFile.getPath()));
		}
		// For example, a PDF for entity "Invoice" gives "@tmp/reports/Invoice_<uuid>.pdf".
		resultPath = new StringBuilder("@tmp/reports/").append(reportFile.getName()).toString();
	}
	
	/**
	 * Builds the path "/<root>/layers/<hosting layer>/reports/<entity folder>/<reportName>." and
	 * then appends each suffix in turn. For a solution entity, the root is the solution name with
	 * dots turned into slashes and the folder is the simple name. Otherwise the root is
	 * dravedor/erp and the folder is the entity name, e.g.
	 * "/dravedor/erp/layers/base/reports/Invoice/Invoice.jasper".
	 */
	private URL loadReportTemplateResource() {
		String hostingLayer = ObjectContainer.getInstance(LayeredGOTEntityManager.class)
				.getEntityHostingLayer(EntityType.Report, this.entityName);
		String templateResourcePath;
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		if (gotEntityManager.isSolutionEntityName(this.entityName)) {
			String solutionName = gotEntityManager.getEntityHostingSolutionByName(this.entityName);
			templateResourcePath = String.format(String.format("/%s/layers/%s/reports/%s/%s.",
					solutionName.replace(".", "/"), hostingLayer, gotEntityManager.getEntitySimpleName(this.entityName),
					reportName));
		} else {
			templateResourcePath = String.format(String.format("/%s/layers/%s/reports/%s/%s.",
					"dravedor.erp".replace(".", "/"), hostingLayer, this.entityName,
					reportName));
		}
		log.debug(new StringBuilder("ReportTemplatePath：").append(templateResourcePath).toString());
		// The first suffix that resolves wins, so a .jasper template shadows an .xls or .xlsx with
		// the same base name; if none resolve, the result is null.
		URL resource = this.getClass().getResource(new StringBuilder(templateResourcePath).append(TEMPLATE_SUFFIX_JASPER).toString());
		if (resource == null) {
			resource = this.getClass().getResource(new StringBuilder(templateResourcePath).append(TEMPLATE_SUFFIX_XLS).toString());
		}
		if (resource == null) {
			resource = this.getClass().getResource(new StringBuilder(templateResourcePath).append(TEMPLATE_SUFFIX_XLSX).toString());
		}
		return resource;
	}
	
	/**
	 * Loads a compiled Jasper report, fills it with result.parameters as report parameters and
	 * each record's field map as one data-source row, then writes one file in the chosen format.
	 */
	private File jasperExport(URL templateFileURL) throws IOException, JRException {
		File targetFile = null;
		InputStream templateStream = null;
		OutputStream targetStream = null;
		try {
			templateStream = templateFileURL.openStream();
			JasperReport jasperReport = (JasperReport) JRLoader.loadObject(templateStream);
			ArrayList<Map<String, ?>> records = new ArrayList<>();
			for (DravedorReportRecord record : result.records) {
				records.add(record.fields);
			}
			JRDataSource dataSource = new JRMapCollectionDataSource(records);
			JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, result.parameters, dataSource);
			// jasperPrint转换为物理文件
			File parentFile = new File(FrameworkEnvironment.getTmpDir(), "/reports");
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			JRExporter exporter = null;
			if (printPDF) {
				targetFile = new File(parentFile, String.format("%s_%s.pdf", this.entityName, UUID.randomUUID().toString()));
				exporter = new JRPdfExporter(); // pdf
			} else if (printExcel) {
				targetFile = new File(parentFile, String.format("%s_%s.xls", this.entityName, UUID.randomUUID().toString()));
				exporter = new JRXlsExporter(); // excel
				// Writing all pages onto a single sheet keeps the Excel output as one continuous
				// sheet.
				exporter.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.FALSE);
				exporter.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
			} else if (printHtml) {
				targetFile = new File(parentFile,String.format("%s_%s.html", this.entityName, UUID.randomUUID().toString()));
				JRHtmlExporter exporterHTML = new JRHtmlExporter(); // html
				exporterHTML.setParameter(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
				exporterHTML.setParameter(JRHtmlExporterParameter.CHARACTER_ENCODING, "utf-8");
				exporter = exporterHTML;
			} else {
				throw new ERPException(ERPExceptionType.WARN, "报表输出类型未设置");
			}
			exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
			targetStream = new FileOutputStream(targetFile);
			// HTML output needs its own output wrapper to carry the utf-8 encoding; PDF and XLS
			// write raw bytes to the stream.
			if (exporter instanceof JRHtmlExporter) {
				exporter.setExporterOutput(new SimpleHtmlExporterOutput(targetStream, "utf-8"));
			} else {
				exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(targetStream));
			}
			exporter.exportReport();
			return targetFile;
		} finally {
			if (templateStream != null) {
				try {
					templateStream.close();
				} catch (IOException ignored) {
				}
			}
			if (targetStream != null) {
				try {
					targetStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
	
	/**
	 * @param templateFileURL
	 *            模板URL（excel模板，扩展名xls或者xlsx）
	 * @throws IOException
	 */
	private File jxlsExport(URL templateFileURL) throws IOException {
		// Fills an Excel template with JXLS, writes a file with the template's extension, and then
		// returns either that file or a PDF converted from it.
		File targetFile = null;
		// HTML output is not supported here, so a report with only the Html flag set fails.
		if (!printExcel && !printPDF) {
			throw new ERPException(ERPExceptionType.WARN, "JXLS只允许输出excel、pdf类型报表");
		}
		Context context = new Context();
		// 填充变量数据
		Iterator<Map.Entry<String, Object>> parameterIterator = result.parameters.entrySet().iterator();
		while (parameterIterator.hasNext()) {
			Map.Entry<String, Object> parameterEntry = parameterIterator.next();
			context.putVar(parameterEntry.getKey(), parameterEntry.getValue());
		}
		// 填充记录数据
		List<Map<String, Object>> records = new ArrayList<>();
		for (DravedorReportRecord record : result.records) {
			records.add(record.fields);
		}
		//是否分页，只能导出excel或pdf文件
		if (multiPage) {
			if (pageSize == -1) {
				throw new ERPException(ERPExceptionType.WARN, "未设置分页记录条数pageSize");
			}
			List<PageInfo> pages = new ArrayList<>();
			if (records.size() == 0) {
				throw new ERPException("数据为空，无法导出");
			}
			int pageCount = 0;
			if (records.size() % pageSize == 0) {
				pageCount = records.size() / pageSize;
			} else {
				pageCount = records.size() / pageSize + 1;
			}
			// Blank rows copy the keys of the first record only, each set to an empty string, so
			// keys found only in later records are missing from the padding.
			Map<String, Object> emptyRecord = new HashMap<>();
			for (String key : records.get(0).keySet()) {
				emptyRecord.put(key, "");
			}
			for (int i = 0; i < pageCount; i++) {
				PageInfo pageInfo = new PageInfo(pageCount, i + 1);
				for (int j = i * pageSize; j < i * pageSize + pageSize; j++) {
					Map<String, Object> recordMap;
					if (j < records.size()) {
						recordMap = records.get(j);
					} else {
						// Each padding row gets its own map so that its index value is not shared
						// with the other padding rows.
						recordMap = new HashMap<>();
						recordMap.putAll(emptyRecord);
					}
					int index = j - i * pageSize + 1;
					// The index is the 1-based row number within its page and is written into the
					// record's own field map, overwriting any "index" field it had.
					recordMap.put("index", index);
					pageInfo.addPageData(recordMap);
				}
				pages.add(pageInfo);
			}
			// Paged templates must iterate "pages" (PageInfo objects), while unpaged templates
			// must iterate "records".
			context.putVar("pages", pages);
		} else {
			context.putVar("records", records);
		}
		// 在临时文件夹里生成文件
		File reportFile = new File(FrameworkEnvironment.getTmpDir(), 
				String.format("/reports/%s_%s.%s", this.entityName, UUID.randomUUID().toString(),
						FilenameUtils.getExtension(templateFileURL.getPath())));
		if (!reportFile.getParentFile().exists()) {
			reportFile.getParentFile().mkdirs();
		}
		// 生成excel文件
		InputStream templateStream = null;
		OutputStream targetStream = null;
		try {
			templateStream = templateFileURL.openStream();
			targetStream = new FileOutputStream(reportFile);
			JxlsHelper instance = JxlsHelper.getInstance();
			Transformer transformer = instance.createTransformer(templateStream, targetStream);
			// The template sheet is removed from the output, and formulas are processed by the
			// standard formula processor.
			instance.setDeleteTemplateSheet(true).setFormulaProcessor(new StandardFormulaProcessor());
			instance.processTemplate(context, transformer);
		} finally {
			if (templateStream != null) {
				try {
					templateStream.close();
				} catch (IOException ignored) {
				}
			}
			if (targetStream != null) {
				try {
					targetStream.close();
				} catch (IOException ignored) {
				}
			}
		}
		// Excel wins when both flags are set. For PDF, the converted file is written beside the
		// Excel file with the same base name, and the Excel file stays on disk.
		if (printExcel) {
			targetFile = reportFile;
		} else if (printPDF) { // excel转pdf
			targetFile = new File(reportFile.getParentFile(),
					new StringBuilder(FilenameUtils.getBaseName(reportFile.getName())).append(".pdf").toString());
			ObjectContainer.getInstance(OfficeService.class).excel2Pdf(reportFile, targetFile);
		}
		return targetFile;
	}
	
	/**
	 * Must run before generate, since loadReportTemplateResource uses reportName to build the
	 * template path.
	 */
	private void setReportName() {
		LayeredGOTEntityManager gotEntityManager = ObjectContainer
				.getInstance(LayeredGOTEntityManager.class);
		if (gotEntityManager.isSolutionEntityName(this.entityName)) {
			this.reportName = gotEntityManager.getEntitySimpleName(this.entityName);
		} else {
			this.reportName = this.entityName;
		}
	}
	
	
	private final String getResultPath() {
		return resultPath;
	}

	/**
	 * 程序中被调用生成报表
	 * 
	 * @param condition
	 *            condition文件xml结构的根节点
	 * @return 临时文件路径
	 * 
	 */
	public static String callReport(Element condition, CommandArg arg) {
		try {
			String reportName = condition.attributeValue("name");
			DravedorReport report = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getReport(reportName);
			report.init(condition);
			report.fetch(arg);	
			// 读取报表模板文件，生成报表
			report.setReportName();
			report.generate();
			log.debug(report.getResultPath());
			return report.getResultPath();
		} catch (Exception e) {
			throw new ERPException(String.format("生成报表失败：%s", e.getLocalizedMessage()), e);
		}
	}
	
	/**
	 * 程序中被调用生成报表
	 * 
	 * @param strCondition
	 *            condition文件的xml内容
	 * @return 临时文件路径
	 * 
	 */
	public static String callReport(String strCondition, CommandArg arg) {
		Document doc;
		try {
			// 禁止DOCTYPE，防止外部实体注入
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			doc = reader.read(new StringReader(strCondition));
		} catch (DocumentException | SAXException e) {
			throw new ERPException("condition XML解析出错", e);
		}
		Element condition = doc.getRootElement();
		return DravedorReport.callReport(condition, arg);
	}
}
