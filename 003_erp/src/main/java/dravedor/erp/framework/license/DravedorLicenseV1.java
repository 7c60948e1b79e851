/*
 * Loads one license by id from an XML file and checks it with a DSA signature over its contents
 * and an expiry date that runs to the end of its day. The constructor calls open(), which parses
 * the file, collects the license's items and type, and returns a status. The type then selects the
 * validation actions, and the file is loaded again to read customer, project and signature. Later,
 * validate() runs those actions in order against this object.
 */
package dravedor.erp.framework.license;

import dravedor.erp.framework.license.validate.DenyOfRequestAction;
import dravedor.erp.framework.license.validate.NotifyLicenseExpirationAction;
import dravedor.erp.framework.license.validate.RestrictRequestIPAction;
import dravedor.erp.framework.license.validate.ServiceTimeLimitationAction;
import dravedor.erp.framework.tools.io.FileIOXML;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.util.Base64;

/**
 * One license entry, chosen by id from a dravedorLicenses XML file. Its status is worked out once,
 * in the constructor.
 */
class DravedorLicenseV1 implements DravedorLicense {

	/**
	 * Base64 text of an X.509-encoded DSA public key; open() decodes it with the MIME decoder and
	 * checks every license signature against it.
	 */
	private final static String PUBLIC_KEY = "MIIBUTCB6AYHKoZIzjgEATCB3AJhAOnmQlmdNV83yX/9NWcSC44lyc1D6SezqWcPvsXYkBQZItLDs60kgAk3mYadHoRqq0n6sK0m0s5qIiGdRwvOfXd9SiH76cJwtX9gcALzzvg5NpTPRe42iMEajFarEno9rwIVAJzb2EyfGsLzjQ+A9Cq5Uuczi/URAmAwRwrVoAX7FM4tnc2H44vH0bHF+suuy+lfGQqnox0jxNu8vgYXRURAGlssAgll2MK9IXHTZoRFdx90ughNICnYPBwVhUfzqfGicVviPVGuTT5aH2pwZPMWkzo0bT9SklIDZAACYQDb2JoVAagVZ8hLaQ09g+Zq2SgXkKf/PiAfQWCSNy9h5TpLTNetzVCAZAxJXWjLZiHBIJDfxKp+jaeykvwjl0w9MTA1va4wmLAm2UmexVQ9VnxCdsVudXc+8tIDoOC81fY=";
	
	private String file;
	private String id;
	private LicenseStatus licenseStatus;
	private LicenseType licenseType;
	/**
	 * open() fills this in document order with each non-signature child of the matching license;
	 * it stays empty when no license matches.
	 */
	private List<LicensingItem> licensingItems;
	private List<LicenseValidationAction> validationActions;
	private String customer;
	private String project;
	private String signature;
	private Document doc;
	
	DravedorLicenseV1(String file, String id) {
		this.file = file;
		this.id = id;
		this.licensingItems = new ArrayList<LicensingItem>();
		// open() sets licenseType, which decides the validation actions
		this.licenseStatus = open();
		// This must follow open(). A null licenseType, as when no license matched or parsing
		// failed before LicenseType was read, yields only the two common actions.
		validationActions = getValidationActions();
		// A missing file has been found LicenseNotFound by open(); there is nothing more to read.
		if (!new File(file).exists()) return;
		doc = FileIOXML.loadDocument(file);
		// Customer, project and signature are read from the first child of the root element,
		// whatever id it carries.
		Element e = (Element)doc.getRootElement().elements().get(0);
		customer = e.elementText("LicensedCustomer");
		project = e.elementText("LicensedProject");
		signature = e.elementText("signature");
	}
	
	public String getId() {
		return id;
	}
	
	public LicenseType getLicenseType() {
		return licenseType;
	}
	
	public List<LicensingItem> getLicensingItems() {
		return licensingItems;
	}
	
	public LicenseStatus getLicenseStatus() {
		return licenseStatus;
	}
	
	/**
	 * Runs the actions in the order getValidationActions() built them, passing each this license;
	 * the signature and status are not checked again here.
	 */
	public void validate() {
		for (LicenseValidationAction action : validationActions) {
			action.validate(this);
		}
	}
	
	@SuppressWarnings("unchecked")
	private LicenseStatus open() {
		Reader reader = null;
		try {
    		reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
    		// If the first character is a byte order mark, it has now been consumed and the reader
    		// is kept; otherwise the file is reopened so that the first character is not lost.
    		int bom = reader.read();
    		if (bom != 0xFEFF && bom != 0xFFFE) {
    			reader.close();
    			reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
    		}
    		
    		// A non-validating reader, so the file needs no DTD.
    		SAXReader builder = new SAXReader(false);
    		// 不解析外部实体
    		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	Document doc = builder.read(reader);
        	Element root = doc.getRootElement();
        	String rootName = root.getName();
        	if(!"dravedorLicenses".equals(rootName)) {
        	    return LicenseStatus.InvalidLicense;
        	}
        	boolean find = false;
        	// Only the first license whose id matches is examined, because that branch always
        	// returns or breaks.
        	Iterator it = root.elementIterator("license");
        	while(it.hasNext()) {
        		Element license = (Element)it.next();
        		String id = license.attributeValue("id");
        		if(this.id.equals(id)) {
        			find = true;
        			// 对指定id的license，先取出id，license items，和signature
        			// 按id, license items的次序，生成signature，和存在文件中的值比较
        			// 相等，则license有效，否则视为无效
        			// 解析的同时，记下到期日和license类型，以备用
        			StringBuffer itemsCache = new StringBuffer();
        			// The signed text is the id followed by the name, display attribute and text
        			// of each non-signature child in document order. For example, id A with an
        			// ExpiringDate element whose display is D and text is X gives
        			// "AExpiringDateDX". A missing display attribute appends the word null.
        			itemsCache.append(id);
        			String sign = "";
        			Iterator it2 = license.elementIterator();
        			String expiringDate = "";
        			while(it2.hasNext()) {
        				Element anElement = (Element)it2.next();
        				String key = anElement.getName().trim();
        				String value = anElement.getText();
        				String display = anElement.attributeValue("display");
        				if("signature".equalsIgnoreCase(key)) {
        					sign = anElement.getText().trim();
        					continue;
        				}
        				licensingItems.add(new LicensingItem(key, display, value));
        				itemsCache.append(key).append(display).append(value);
        				if("ExpiringDate".equals(key)) {
        					expiringDate = value;
        				} else if ("LicenseType".equals(key)) {
        					// An unknown type name makes valueOf throw, which the outer catch
        					// reports as InvalidLicense.
        					licenseType = LicenseType.valueOf(value); 
        				}
        			}
    				try {
						// Any failure in decoding, building the key, verifying, or parsing the
						// date, including an ExpiringDate that is missing or not in yyyy-MM-dd
						// form, ends in the catch below as InvalidLicense.
						byte[] pub = decryptBASE64(PUBLIC_KEY);
				        // 初始化公钥
				        // 密钥材料转换
				        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
				            pub);
				        // 实例化密钥工厂
				        KeyFactory keyFactory = KeyFactory
				            .getInstance("DSA");
				        // 产生公钥
				        PublicKey pubKey = keyFactory
				            .generatePublic(pubKeySpec);
				        // 实例化Signature
				        Signature sig = Signature
				            .getInstance("DSA");
				        // 初始化Signature
				        sig.initVerify(pubKey);
				        // 更新
				        sig.update(itemsCache.toString().getBytes("UTF-8"));
				        // 验证
						if(sig.verify(decryptBASE64(sign))) {
							// 验证通过，还要判断是否到期
							SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
							Date now = new Date(System.currentTimeMillis());
							
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(f.parse(expiringDate));
							// Moving the time to 23:59:59 local time keeps the license OK for the
							// whole expiry day; now falls after it only from the next midnight on.
							calendar.set(Calendar.HOUR_OF_DAY, 23);
							calendar.set(Calendar.MINUTE, 59);
							calendar.set(Calendar.SECOND, 59);
							if (now.after(calendar.getTime())) {
								return LicenseStatus.LicenseExpired;
							} else {
								// Leaves the search loop with find set to true, so the method goes
								// on to return OK.
								break;
		        			}
						} else {
						    return LicenseStatus.InvalidLicense;
	    				}
					} catch (Exception ex) {
						return LicenseStatus.InvalidLicense;
    				}
        		}
        	}
        	
        	if(!find) {
        	    return LicenseStatus.LicenseNotFound;
        	}
        } catch (FileNotFoundException e) {
        	// The file could not be opened, and the constructor's exists check then skips reading
        	// customer, project and signature.
        	return LicenseStatus.LicenseNotFound;
        } catch (Exception e) {
        	return LicenseStatus.InvalidLicense;
        } finally {
        	if (reader != null) {
        		// Close errors are swallowed so they cannot replace the status already chosen.
        		try {reader.close();} catch (Exception ex) {}
        	}
        }
        return LicenseStatus.OK;
	}
	
    private static byte[] decryptBASE64(String string)
        throws IOException {
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// wrapped text still decodes; bad padding throws IllegalArgumentException, which callers
		// catch as InvalidLicense.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		byte[] buffer=decoder.decode(string);
		return buffer;
    }
    
    private List<LicenseValidationAction> getValidationActions() {
    	List<LicenseValidationAction> actions = new ArrayList<LicenseValidationAction>();
    	actions.add(new NotifyLicenseExpirationAction());
    	actions.add(new DenyOfRequestAction());
    	// Dev licenses get two extra actions, four in all; any other type, or none, gets two.
    	if (this.getLicenseType() == LicenseType.Dev) {
    		actions.add(new RestrictRequestIPAction());
    		actions.add(new ServiceTimeLimitationAction());
    	}
    	return actions;
    }
	public String getProject() {
		return this.project;
	}
	public String getCustomer() {
		return this.customer;
	}
	public String getSignature() {
		return this.signature;
	}
	
	public Document getDoc() {
		return doc;
	}
}
