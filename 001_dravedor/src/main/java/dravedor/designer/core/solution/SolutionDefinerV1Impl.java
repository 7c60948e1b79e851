/*
 * Builds a signed Application.xml solution descriptor with dom4j, in two forms. Both
 * defineSolution methods add the identifying fields in a fixed order and append each field's text
 * to one buffer. They sign that buffer with sign and place the Base64 result in a signature
 * element before the dependency lists. The older form reads a SolutionDefinition and lists layer
 * and GOT dependencies; the newer form takes loose values and writes a Dependency list through
 * addDependencies. The signed bytes are the field texts joined with no separator, so the order of
 * the elements decides the signature.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.erp.framework.core.dependencies.FrameworkDependency;
import dravedor.erp.framework.core.dependencies.LayerDependency;
import dravedor.erp.framework.core.dependencies.SolutionDependency;
import dravedor.erp.framework.core.dependencies.SolutionPluginDependency;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionGOTDependency;
import dravedor.erp.framework.core.solution.SolutionLayerDependency;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import java.util.Base64;

public class SolutionDefinerV1Impl implements SolutionDefiner {
	
	private static Logger log=Logger.getLogger(SolutionDefinerV1Impl.class);

	private static final String KEY_ALGORITHM = "DSA";

	/**
	 * For Signature, the standard JCA name "DSA" selects SHA1withDSA; the key factory gets the
	 * same name so that it yields a DSA private key.
	 */
	private static final String SIGNATURE_ALGORITHM = "DSA";
	
	
	/**
	 * Base64 text of a PKCS#8-encoded private key, decoded again by sign on each call through the
	 * MIME decoder.
	 */
	private static final String PRIVATE_KEY =
		"PRIVATE_KEY_PLACEHOLDER";

	@Override
	public void defineSolution(String solutionDir,SolutionDefinition solution) {
		log.info(String.format("为%s生成方案定义文件，版本为%s",solution.getSolutionName(),solution.getSolutionVersion()));
		Document doc=DocumentHelper.createDocument();
		//生成数字签名要用到的串
		StringBuilder itemsCache=new StringBuilder();
		//添加根元素
		Element root=DocumentHelper.createElement("solution");
		doc.setRootElement(root);
		//solution id
		Element idElement=root.addElement("id");
		idElement.setText(solution.getSolutionId());
		// Each text is appended right after it is set, with no separator, so id "ab" with name "c"
		// signs the same bytes as id "a" with name "bc". A null getter value appends the text
		// "null" to itemsCache.
		itemsCache.append(solution.getSolutionId());
		//solution name
		Element nameElement=root.addElement("name");
		nameElement.setText(solution.getSolutionName());
		itemsCache.append(solution.getSolutionName());
		//solution desc
		Element descElement=root.addElement("desc");
		descElement.setText(solution.getSolutionDescription());
		itemsCache.append(solution.getSolutionDescription());
		//solution version
		Element versionElement=root.addElement("version");
		versionElement.setText(solution.getSolutionVersion());
		itemsCache.append(solution.getSolutionVersion());
		//solution framework version
		Element frameworkVersionElement=root.addElement("frameworkVersion");
		// The running framework's version is written and signed, not the definition's own
		// frameworkVersion, so what main sets there never reaches the file.
		frameworkVersionElement.setText(FrameworkVersion.getInstance().getVersion());
		itemsCache.append(FrameworkVersion.getInstance().getVersion());
		//solution class
		Element solutionClassElement=root.addElement("solutionClass");
		solutionClassElement.setText(solution.getSolutionClass());
		itemsCache.append(solution.getSolutionClass());
		//signature
		Element signature=root.addElement("signature");
		// The signature is computed before any dependency is added, so layer and GOT dependencies
		// are not covered by it.
		try{
		// The checked exception from getBytes("UTF-8") and any key or signing failure from sign
		// are caught here together and rethrown as one ERPException.
		signature.setText(sign(itemsCache.toString().getBytes("UTF-8"),PRIVATE_KEY));
		}catch(Exception e){
			throw new ERPException("对方案定义文件进行数字签名时出现错误！",e);
		}
		//layer dependency
		Element layerDependenciesElement=root.addElement("layerDependencies");
		for(SolutionLayerDependency layerDependency:solution.getLayerDependencies()){
			Element layerDependencyElement=layerDependenciesElement.addElement("layerDependency");
			Element layerElement=layerDependencyElement.addElement("layer");
			layerElement.setText(layerDependency.getLayerName());
			Element layerVersionElement=layerDependencyElement.addElement("version");
			layerVersionElement.setText(layerDependency.getLayerVersion());
		}
		//got dependency
		Element gotDependenciesElement=root.addElement("gotDependencies");
		for(SolutionGOTDependency gotDependency:solution.getGOTDependencies()){
			Element gotDependencyElement=gotDependenciesElement.addElement("gotDependency");
			//layer
			Element layerElement=gotDependencyElement.addElement("layer");
			layerElement.setText(gotDependency.getLayer());
			//got type
			Element gotTypeElement=gotDependencyElement.addElement("got-type");
			// A null GOT type throws NullPointerException here, outside any try, so it reaches the
			// caller unwrapped.
			gotTypeElement.setText(gotDependency.getGOTType().toString());
			//got id
			Element gotIdElement=gotDependencyElement.addElement("got-id");
			gotIdElement.setText(gotDependency.getGOTId());
			//got name
			Element gotNameElement=gotDependencyElement.addElement("got-name");
			gotNameElement.setText(gotDependency.getGOTName());
		}
		
		
		//输出文档到文件
		try{
			// The path is joined with "/" by string concatenation, and FileOutputStream replaces
			// any existing Application.xml in that directory.
			File solutionConfigFile=new File(solutionDir+"/"+"Application.xml");
			OutputFormat outputFormat=OutputFormat.createPrettyPrint();
			outputFormat.setEncoding("UTF-8");
			try(FileOutputStream out=new FileOutputStream(solutionConfigFile)){
				XMLWriter xmlWriter=new XMLWriter(out,outputFormat);
				xmlWriter.write(doc);
				// Closing the XMLWriter flushes its buffered output before the try-with-resources
				// closes the stream.
				xmlWriter.close();
			}
		}catch(Exception e){
			throw new ERPException("生成方案定义文件时出现错误！",e);
		}
	}
	
	/**
	 * Writes the newer Application.xml: the label is written as desc (SolutionDefinition reads its
	 * label from desc), and dependencies replaces layerDependencies and gotDependencies. The
	 * solutionClass of an existing Application.xml in solutionDir is kept, otherwise it is
	 * &lt;name&gt;.layers.app.core.Application. Signed fields: id, name, desc, version,
	 * frameworkVersion, solutionClass, as in the other form; a null field is written and signed as
	 * empty text.
	 */
	@Override
	public void defineSolution(String id, String name, String label, String version, List<Dependency> dependencies, File solutionDir) {
		log.info(String.format("为%s生成方案定义文件，版本为%s", name, version));
		File solutionConfigFile = new File(solutionDir, "Application.xml");
		// Default class name: for name "crm.asp" it becomes "crm.asp.layers.app.core.Application".
		String solutionClass = String.format("%s.layers.app.core.Application", name);
		if (solutionConfigFile.exists()) {
			// elementTextTrim gives null when the old file has no solutionClass element, and
			// isNotBlank rejects both null and whitespace, so either case keeps the default.
			String existedClass = FileUtils.readFileToDocument(solutionConfigFile).getRootElement().elementTextTrim("solutionClass");
			if (StringUtils.isNotBlank(existedClass)) {
				solutionClass = existedClass;
			}
		}
		Document doc = DocumentHelper.createDocument();
		StringBuilder itemsCache = new StringBuilder();
		Element root = doc.addElement("solution");
		// The pairs follow the same order as the older form, so equal values produce the same
		// signed string in both forms.
		String[][] items = { { "id", id }, { "name", name }, { "desc", label }, { "version", version },
				{ "frameworkVersion", FrameworkVersion.getInstance().getVersion() }, { "solutionClass", solutionClass } };
		for (String[] item : items) {
			// With null written as "", id null and name "x" sign as "x", not "nullx" as in the
			// older form.
			String text = item[1] == null ? "" : item[1];
			root.addElement(item[0]).setText(text);
			itemsCache.append(text);
		}
		Element signature = root.addElement("signature");
		try {
			signature.setText(sign(itemsCache.toString().getBytes("UTF-8"), PRIVATE_KEY));
		} catch (Exception e) {
			throw new ERPException("对方案定义文件进行数字签名时出现错误！", e);
		}
		// Dependencies are added after the signature, so they stay outside the signed text.
		addDependencies(root, dependencies);
		// Unlike the older form, failures while writing are not wrapped in ERPException here.
		FileUtils.writeDocumentToFile(solutionConfigFile, doc);
	}

	/**
	 * Adds the dependencies element that the packers read back: frameworkDependency,
	 * layerDependency, solutionDependency and solutionPluginDependency, each with majorVersion,
	 * minorVersion and patchVersion; a null part is left out.
	 */
	public static void addDependencies(Element root, List<Dependency> dependencies) {
		// An empty list leaves an empty dependencies element. A null list throws
		// NullPointerException once the element has already been added to root.
		Element dependenciesElement = root.addElement("dependencies");
		for (Dependency dependency : dependencies) {
			Element dependencyElement;
			if (dependency instanceof FrameworkDependency) {
				dependencyElement = dependenciesElement.addElement("frameworkDependency");
			} else if (dependency instanceof LayerDependency) {
				dependencyElement = dependenciesElement.addElement("layerDependency");
				addText(dependencyElement, "layer", ((LayerDependency) dependency).getLayer());
				addText(dependencyElement, "nameSpace", ((LayerDependency) dependency).getNameSpace());
			} else if (dependency instanceof SolutionDependency) {
				dependencyElement = dependenciesElement.addElement("solutionDependency");
				addText(dependencyElement, "solutionName", ((SolutionDependency) dependency).getSolutionName());
			} else {
				dependencyElement = dependenciesElement.addElement("solutionPluginDependency");
				addText(dependencyElement, "solutionName", ((SolutionPluginDependency) dependency).getSolutionName());
				addText(dependencyElement, "solutionPluginName", ((SolutionPluginDependency) dependency).getSolutionPluginName());
			}
			// Version parts follow the type-specific children; majorVersion "1", minorVersion null
			// and patchVersion "2" yield only majorVersion and patchVersion elements.
			addText(dependencyElement, "majorVersion", dependency.getMajorVersion());
			addText(dependencyElement, "minorVersion", dependency.getMinorVersion());
			addText(dependencyElement, "patchVersion", dependency.getPatchVersion());
		}
	}

	/**
	 * Only null is skipped; an empty string still produces an empty element.
	 */
	private static void addText(Element element, String name, String text) {
		if (text != null) {
			element.addElement(name).setText(text);
		}
	}

	/**
	 * Decodes the key text, rebuilds the PKCS#8 private key through the key factory, signs the
	 * data once and returns the signature as MIME Base64. Nothing is cached, so each call parses
	 * the key again.
	 */
	private static String sign(byte[] data, String privateKey) throws Exception {
		
		log.info("用私钥对信息进行数字签名");
		byte[] keyBytes = decryptBASE64(privateKey);
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory factory = KeyFactory.getInstance(KEY_ALGORITHM);
		PrivateKey priKey = factory.generatePrivate(keySpec);
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(priKey);
		signature.update(data);
		return encryptBASE64(signature.sign());
	}
	
	private static String encryptBASE64(byte[] data) {
		// Output is split into lines of at most 76 characters joined by "\n" rather than the
		// default "\r\n"; no separator follows the last line.
		Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] { '\n' });
		String encode = encoder.encodeToString(data);
		return encode;
	}
	
	private static byte[] decryptBASE64(String data) throws Exception {
		// The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks in
		// the key text.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] buffer = decoder.decode(data);
		return buffer;
	}
	
	/**
	 * Sample run: builds a definition with two layer dependencies and four GOT dependencies and
	 * writes it with the older form.
	 */
	public static void main(String[] args) {
		SolutionDefinerV1Impl definer=new SolutionDefinerV1Impl();
		SolutionDefinition solution=new SolutionDefinition();
		solution.setSolutionId("8F1618FF-8B86-D011-B52D-00C06FC868FF");
		solution.setSolutionName("zproject.crm.solutions.asp");
		solution.setSolutionVersion("3.2.15");
		solution.setSolutionDescription("作业调度方案");
		solution.setFrameworkVersion("3.0.18");
		solution.setSolutionClass("zproject.crm.solutions.asp.core.Solution");
		//layer
		SolutionLayerDependency layerDependency=new SolutionLayerDependency();
		layerDependency.setLayerName("sys");
		layerDependency.setLayerVersion("1.0.2");
		solution.getLayerDependencies().add(layerDependency);
		layerDependency=new SolutionLayerDependency();
		layerDependency.setLayerName("std");
		layerDependency.setLayerVersion("1.2.18");
		solution.getLayerDependencies().add(layerDependency);
		//got
		SolutionGOTDependency gotDependency=new SolutionGOTDependency();
		gotDependency.setLayer("sys");
		gotDependency.setGOTId("30000013");
		gotDependency.setGOTName("SysEmail");
		gotDependency.setGOTType(EntityType.valueOf("Table"));
		solution.getGOTDependencies().add(gotDependency);
		gotDependency=new SolutionGOTDependency();
		gotDependency.setLayer("sys");
		gotDependency.setGOTId("30000002");
		gotDependency.setGOTName("SysUser");
		gotDependency.setGOTType(EntityType.valueOf("Table"));
		solution.getGOTDependencies().add(gotDependency);
		gotDependency=new SolutionGOTDependency();
		gotDependency.setLayer("sys");
		gotDependency.setGOTId("30000003");
		gotDependency.setGOTName("SysUserGroup");
		gotDependency.setGOTType(EntityType.valueOf("Table"));
		solution.getGOTDependencies().add(gotDependency);
		gotDependency=new SolutionGOTDependency();
		gotDependency.setLayer("sys");
		gotDependency.setGOTId("20000003");
		gotDependency.setGOTName("UserId");
		gotDependency.setGOTType(EntityType.valueOf("DataType"));
		solution.getGOTDependencies().add(gotDependency);
		// Concatenation yields the path "D:\/Application.xml".
		definer.defineSolution("D:\\",solution);
	}

}
