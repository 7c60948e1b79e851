/*
 * Writes signed Layer.xml files in the V2 format, which adds the layer version and lower-layer
 * version and, when packaging, namespace, label and dependencies. The four-argument form reads the
 * lower layer's version from LayerDefinationManager and gives the new layer version 1.0.0. It then
 * calls the six-argument form, which writes and signs name, version, lowerLayer,
 * lowerLayerVersion, enableSpec and frameworkVersion. The packaging form rebuilds the file,
 * keeping lowerLayerVersion and enableSpec from any existing Layer.xml, and signs the same six
 * values while namespace and label stay unsigned. Signing works as in the V1 definer.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.dependencies.Dependency;
import dravedor.designer.core.solution.SolutionDefinerV1Impl;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import java.util.Base64;

/**
 * @feature 分层
 */
public class LayerDefinerV2Impl implements LayerDefiner {

	private static Logger log = Logger.getLogger(LayerDefinerV2Impl.class);
	
	//数字签名相关
	private static final String KEY_ALGORITHM = "DSA";
	private static final String SIGNATURE_ALGORITHM = "DSA";
	/**
	 * Version given to a newly defined layer by the four-argument form.
	 */
	private static final String DEFAULT_LAYER_VERSION = "1.0.0";
	private static final String PRIVATE_KEY = "<PRIVATE_KEY_PLACEHOLDER>";
	
	/**
	 * 生成层定义文件，本层使用默认版本号
	 * @param layerDir 目录
	 * @param lowerLayer 本层的下层
	 */
	@Override
	public void defineLayer(String layerDir,String layer,String lowerLayer,boolean enableSpec){
		// The lower layer must already be defined in LayerDefinationManager, since its recorded
		// version is copied into the new file.
		String lowerLayerVersion = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(lowerLayer).getLayerVersion();
		
		defineLayer(layerDir, layer, DEFAULT_LAYER_VERSION,lowerLayer,lowerLayerVersion, enableSpec);
	}
	
	/**
	 * 生成层定义文件
	 * @param layerDir 目录
	 * @param lowerLayer 本层的下层
	 * @param layerVersion 本层版本号
	 * @param lowerLayerVersion 下层版本号
	 */
	@Override
	public void defineLayer(String layerDir,String layer,String layerVersion,String lowerLayer,String lowerLayerVersion,boolean enableSpec){
		log.info(String.format("为%s生成层定义文件，下层为%s", layer,lowerLayer));
		Document doc = DocumentHelper.createDocument();
		
		// Values are appended without separators in element order. For example, "cust", "1.0.0",
		// "base", "2.1.0", "false" and framework version V sign as "cust1.0.0base2.1.0false"
		// followed by V.
		StringBuilder itemsCache = new StringBuilder();
		Element root = DocumentHelper.createElement("layer");
		doc.setRootElement(root);
		
		//当前层名
		Element nameElement = root.addElement("name");
		nameElement.setText(layer);
		itemsCache.append(layer);
		//当前层的版本号
		Element versionElement = root.addElement("version");
		versionElement.setText(layerVersion);
		itemsCache.append(layerVersion);
		//下层
		Element lowerLayerElement = root.addElement("lowerLayer");
		lowerLayerElement.setText(lowerLayer);
		itemsCache.append(lowerLayer);
		//下层的版本号
		Element lowerLayerVersionElement = root.addElement("lowerLayerVersion");
		lowerLayerVersionElement.setText(lowerLayerVersion);
		itemsCache.append(lowerLayerVersion);
		//启用规格扩展
		Element enableSpecElement = root.addElement("enableSpec");
		enableSpecElement.setText(Boolean.toString(enableSpec));
		itemsCache.append(Boolean.toString(enableSpec));
		//框架版本号
		Element frameworkVersionElement = root.addElement("frameworkVersion");
		frameworkVersionElement.setText(FrameworkVersion.getInstance().getVersion());
		itemsCache.append(FrameworkVersion.getInstance().getVersion());
		//签名
		Element signature = root.addElement("signature");
		// Signing comes before the file is opened, so a failure leaves any existing Layer.xml
		// untouched.
		try {
			signature.setText(sign(itemsCache.toString().getBytes("UTF-8"), PRIVATE_KEY));
		} catch (Exception e) {
			throw new ERPException("对层定义文件进行数字签名时出现错误！",e);
		}
		
		// Replaces any existing Layer.xml; layerDir must already exist.
		try(FileOutputStream out = new FileOutputStream(new File(layerDir, "Layer.xml"))){
			OutputFormat outputFormat = new OutputFormat("  ", true);
			outputFormat.setEncoding("UTF-8");
			// Writes Layer.xml directly inside layerDir.
			XMLWriter xmlWriter = new XMLWriter(out, outputFormat);
			xmlWriter.write(doc);
			xmlWriter.close();
		}catch(Exception e){
			throw new ERPException("生成层定义文件时出现错误！",e);
		}
	}
	
	/**
	 * 打包时重新生成层定义文件：写入名称空间、标签、新版本号及依赖，下层版本号与enableSpec沿用原文件，签名内容与6参数形式相同
	 */
	@Override
	public void defineLayer(String layer, String nameSpace, String label, String layerVersion, String lowerLayer,
			List<Dependency> dependencies, File layerDir) {
		log.info(String.format("为%s生成层定义文件，版本为%s", layer, layerVersion));
		File layerConfigFile = new File(layerDir, "Layer.xml");
		// Defaults used when there is no earlier Layer.xml or it lacks these elements: an empty
		// lower-layer version and enableSpec "false".
		String lowerLayerVersion = "";
		String enableSpec = Boolean.toString(false);
		if (layerConfigFile.exists()) {
			Element existed = FileUtils.readFileToDocument(layerConfigFile).getRootElement();
			// elementTextTrim returns null only when the element is absent, so a present but empty
			// element yields "" and is kept as that.
			if (existed.elementTextTrim("lowerLayerVersion") != null)
				lowerLayerVersion = existed.elementTextTrim("lowerLayerVersion");
			if (existed.elementTextTrim("enableSpec") != null)
				enableSpec = existed.elementTextTrim("enableSpec");
		}
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("layer");
		// The array order fixes both the element order in the file and the order of the signed
		// text.
		String[][] items = { { "name", layer }, { "nameSpace", nameSpace }, { "label", label },
				{ "version", layerVersion }, { "lowerLayer", lowerLayer }, { "lowerLayerVersion", lowerLayerVersion },
				{ "enableSpec", enableSpec }, { "frameworkVersion", FrameworkVersion.getInstance().getVersion() } };
		StringBuilder itemsCache = new StringBuilder();
		for (String[] item : items) {
			// A null value is written and signed as "", so null and empty inputs produce the same
			// file.
			String text = item[1] == null ? "" : item[1];
			root.addElement(item[0]).setText(text);
			// nameSpace and label are written but not signed, so the signed string equals the
			// six-argument form's for the same values. For example, "cust", "2.0.0", "base",
			// "1.0.0", "false" and framework version V give "cust2.0.0base1.0.0false" followed by
			// V.
			if (!"nameSpace".equals(item[0]) && !"label".equals(item[0]))
				itemsCache.append(text);
		}
		// The signature element is added before the dependencies, so the dependency elements
		// follow it and are not covered by the signature.
		Element signature = root.addElement("signature");
		try {
			signature.setText(sign(itemsCache.toString().getBytes("UTF-8"), PRIVATE_KEY));
		} catch (Exception e) {
			throw new ERPException("对层定义文件进行数字签名时出现错误！",e);
		}
		SolutionDefinerV1Impl.addDependencies(root, dependencies);
		// The file is written only after signing and adding dependencies have succeeded.
		FileUtils.writeDocumentToFile(layerConfigFile, doc);
	}

	/**
	 * 对信息进行数字签名
	 * @param data 待签名的信息
	 * @param privateKey BASE64编码的私钥
	 * @return 数字签名
	 * @throws Exception
	 */
	private static String sign(byte[] data, String privateKey) throws Exception {
		// Same steps as the six-argument form's signing: decode the Base64 key, build a PKCS#8 DSA
		// private key, sign, then Base64-encode.
		log.info("用私钥对信息进行数字签名");

        byte[] keyBytes = decryptBASE64(privateKey);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);
        Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
        signature.initSign(priKey);
        signature.update(data);
        return encryptBASE64(signature.sign());
    }
	
	/**
     * BASE64编码
     * @param key
     * @return
     */
    private static String encryptBASE64(byte[] key){
        // Output is wrapped every 76 characters with "\n".
        Base64.Encoder encoder = Base64.getMimeEncoder(76, new byte[] { '\n' });
        String encode= encoder.encodeToString(key);
        return encode;
    }
    
    /**
     * BASE64解码
     * @param key
     * @return
     * @throws Exception
     */
    private static byte[]decryptBASE64(String key)throws Exception{
        // Line breaks and other non-alphabet characters in the key text are ignored.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] buffer = decoder.decode(key);
        return  buffer;
    }
}
