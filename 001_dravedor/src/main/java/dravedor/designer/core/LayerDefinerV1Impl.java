/*
 * Writes a signed Layer.xml into a layer directory in the V1 format. The file holds name,
 * lowerLayer, enableSpec and frameworkVersion elements, followed by a DSA signature over those
 * same values concatenated in that order. sign decodes the class's Base64 PKCS#8 private key,
 * signs the UTF-8 bytes and returns the signature Base64-encoded with line breaks. The versioned
 * overload is refused with a WARN exception, and the packaging overload is handed to
 * LayerDefinerV2Impl.
 */
package dravedor.designer.core;

import dravedor.erp.framework.core.FrameworkVersion;
import dravedor.erp.framework.core.LayerDefiner;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.core.dependencies.Dependency;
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
public class LayerDefinerV1Impl implements LayerDefiner {

	private static Logger log = Logger.getLogger(LayerDefinerV1Impl.class);
	
	
	//数字签名相关
	private static final String KEY_ALGORITHM = "DSA";
	/**
	 * These names go to KeyFactory and Signature. For Signature, the standard JDK providers treat
	 * "DSA" as SHA1withDSA.
	 */
	private static final String SIGNATURE_ALGORITHM = "DSA";
	private static final String PRIVATE_KEY = "<PRIVATE_KEY_PLACEHOLDER>";
	
	/**
	 * 生成分层定义文件
	 * @param layerDir 目录
	 * @param lowerLayer 本层的下层
	 */
	@Override
	public void defineLayer(String layerDir,String layer,String lowerLayer,boolean enableSpec){
		log.info(String.format("为%s生成层定义文件，下层为%s", layer,lowerLayer));
		Document doc = DocumentHelper.createDocument();
		
		// Collects the signed text. Values are appended with no separator, so layer "cust", lower
		// layer "base", enableSpec true and framework version V sign as "custbasetrue" followed by
		// V. Changing the order or the set of appended values changes the signature a reader must
		// verify.
		StringBuilder itemsCache = new StringBuilder();
		Element root = DocumentHelper.createElement("layer");
		doc.setRootElement(root);
		
		//当前层名
		Element nameElement = root.addElement("name");
		nameElement.setText(layer);
		itemsCache.append(layer);
		//下层
		Element lowerLayerElement = root.addElement("lowerLayer");
		lowerLayerElement.setText(lowerLayer);
		itemsCache.append(lowerLayer);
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
		// Signing happens before the file is opened, so a signing failure is wrapped in
		// ERPException and no Layer.xml is written.
		try {
			signature.setText(sign(itemsCache.toString().getBytes("UTF-8"), PRIVATE_KEY));
		} catch (Exception e) {
			throw new ERPException("对层定义文件进行数字签名时出现错误！",e);
		}
		
		// FileOutputStream replaces any existing Layer.xml. layerDir must already exist, or the
		// open fails and is wrapped as an ERPException.
		try(FileOutputStream out = new FileOutputStream(new File(layerDir, "Layer.xml"))){
			// Two-space indentation with new lines, written as UTF-8.
			OutputFormat outputFormat = new OutputFormat("  ", true);
			outputFormat.setEncoding("UTF-8");
			// Writes Layer.xml directly inside layerDir.
			XMLWriter xmlWriter = new XMLWriter(out, outputFormat);
			xmlWriter.write(doc);
			// Closing the writer flushes the buffered XML; the try-with-resources also closes the
			// underlying stream.
			xmlWriter.close();
		}catch(Exception e){
			throw new ERPException("生成层定义文件时出现错误！",e);
		}
	}
	
	/**
	 * 对信息进行数字签名
	 * @param data 待签名的信息
	 * @param privateKey BASE64编码的私钥
	 * @return 数字签名
	 * @throws Exception
	 */
	private static String sign(byte[] data, String privateKey) throws Exception {
		// Decodes the key, builds a PKCS#8 DSA private key, signs the data and Base64-encodes the
		// result; any step's failure propagates to the caller as an Exception.
		log.info("用私钥对信息进行数字签名");
        //解密由base64编码的私钥
        byte[] keyBytes = decryptBASE64(privateKey);

        //构造PKCS8EncodedKeySpec对象
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);

        //KEY_ALGORITHM 指定的加密算法
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

        //取私钥匙对象
        PrivateKey priKey = keyFactory.generatePrivate(pkcs8KeySpec);

        //用私钥对信息生成数字签名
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
        // The MIME encoder wraps output every 76 characters with "\n", so the signature element's
        // text may span several lines.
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
        // The MIME decoder skips line separators and other non-alphabet characters, so the key
        // text may be wrapped.
        Base64.Decoder decoder = Base64.getMimeDecoder();
        byte[] buffer = decoder.decode(key);
        return  buffer;
    }

    /**
     * Versioned layer definitions are not supported here and always raise a WARN exception.
     */
    @Override
    public void defineLayer(String layerDir, String layer,
			String layerVersion, String lowerLayer, String lowerLayerVersion,
			boolean enableSpec) {
		throw new ERPException(ERPExceptionType.WARN,"V1版本的LayerDefiner不支持层的版本管理！");
	}

	
	/**
	 * 打包时带版本号及依赖的层定义文件只有V2格式，由LayerDefinerV2Impl生成
	 */
	@Override
	public void defineLayer(String layer, String nameSpace, String label, String layerVersion, String lowerLayer,
			List<Dependency> dependencies, File layerDir) {
		// Delegates to a new LayerDefinerV2Impl, so packaging always produces the V2 format.
		new LayerDefinerV2Impl().defineLayer(layer, nameSpace, label, layerVersion, lowerLayer, dependencies, layerDir);
	}
}
