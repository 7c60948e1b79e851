/*
 * Wraps one Property element of a GOTNode's entity XML and reads and edits it through the entity's
 * shared VTD-XML navigator and modifier. Every accessor locks the navigator and calls recoverNode
 * to put the shared cursor back on this property's stored token index, because other code may have
 * moved it. Only then does it step to a child element or read an attribute. Setters lock the
 * entity's XMLModifier after the navigator, keeping one lock order, and their edits are recorded
 * by the modifier rather than applied to the parsed view. A blank value removes the text or
 * attribute, and a non-blank one updates or inserts it.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.util.VTDUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * {@link GOTNode}中的Property节点
 *
 */
public class GOTProperty {
	/**
	 * Attribute names read and written on the Property element itself by the id getters and
	 * setters.
	 */
	public static final String ATTRIBUTE_INNERID = "innerid";
	public static final String ATTRIBUTE_REFENTITYID = "refentityid";
	public static final String ATTRIBUTE_REFINNERID = "refinnerid";
	private GOTNode node;
	/**
	 * VTD token index of the Property element; recoverNode moves the shared navigator back to it.
	 */
	private int propertyIndex;

	/**
	 * Only stores the references; nothing is read from the XML until an accessor runs.
	 */
	public GOTProperty(GOTNode node, int propertyIndex) throws NavException {
		this.node = node;
		this.propertyIndex = propertyIndex;
	}

	/**
	 * 获取属性名
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getName() throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			// After recoverNode the cursor is on the Property element, so this looks for its first
			// Name child; a Property without one is rejected with an ERPException.
			if (!VTDUtils.toFirstChildElement(vn, "Name")) {
				throw new ERPException("解析Proper失败!");
			}

			return vn.toString(vn.getText());
		}
	}

	/**
	 * 获取属性值
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getValue() throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			if (!VTDUtils.toFirstChildElement(vn, "Value")) {
				throw new ERPException("解析Proper失败!");
			}

			// getText gives -1 when the Value element has no text token, so an empty Value element
			// yields null rather than an empty string.
			String val = null;
			int tokenIndex = vn.getText();
			if (tokenIndex != -1) {
				val = vn.toString(tokenIndex);
			}
			return val;
		}
	}

	public synchronized void setValue(String val) throws VTDException,
			IOException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();

				// Blank input is not escaped because it never reaches the document; it only
				// selects removal below.
				if (StringUtils.isNotBlank(val)) {
					val = VTDUtils.escapeChar(val);
				}

				if (!VTDUtils.toFirstChildElement(vn, "Value")) {
					throw new ERPException("Property结构错误，缺少Value节点");
				}

				int tokenIndex = vn.getText();
				// Three cases: existing text with a non-blank value replaces the token; existing
				// text with a blank value removes it, so a Value holding "a" becomes empty; no
				// text with a non-blank value inserts it right after Value's start tag. No text
				// with a blank value changes nothing.
				if (tokenIndex != -1) {
					if (StringUtils.isNotBlank(val)) {
						xm.updateToken(tokenIndex, val);
					} else {
						xm.removeToken(tokenIndex);
					}
				} else {
					if (StringUtils.isNotBlank(val)) {
						xm.insertAfterHead(val);
					}
				}
			}
		}
	}

	public GOTNode getGOTNode() {
		return node;
	}

	/**
	 * 获取Property的内置ID
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getInnerId() throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			return VTDUtils.getAttributeValue(vn,
					GOTProperty.ATTRIBUTE_INNERID);
		}
	}

	/**
	 * 设置属性的内置ID
	 * 
	 * @param innerId
	 *            如果为空，则表示删除INNERID属性<br>
	 * @throws VTDException
	 * @throws IOException
	 * @throws NavException
	 */
	public synchronized void setInnerId(String innerId) throws VTDException,
			IOException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				// updateToken takes the value's token index from getAttrVal, but removeAttribute
				// needs the attribute name's index, which the AutoPilot attribute iteration
				// returns; the other attribute setters repeat this pattern.
				if (vn.hasAttr(GOTProperty.ATTRIBUTE_INNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_INNERID),
								innerId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_INNERID);
						int pos = ap.iterateAttr();
						xm.removeAttribute(pos);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						// With no existing attribute, the new one goes into the start tag of the
						// element under the cursor, which recoverNode made the Property element.
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								GOTProperty.ATTRIBUTE_INNERID, innerId));
					}
				}
			}
		}
	}

	/**
	 * 返回属性指向的实体ID
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getRefEntityId() throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			return VTDUtils.getAttributeValue(vn,
					GOTProperty.ATTRIBUTE_REFENTITYID);
		}
	}

	/**
	 * 设置属性指向的实体ID
	 * 
	 * @param entityId
	 *            如果为空，则表示删除REFENTITYID属性<br>
	 * @throws VTDException
	 * @throws IOException
	 * @throws NavException
	 */
	public synchronized void setRefEntityId(String entityId)
			throws VTDException, IOException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				if (vn.hasAttr(GOTProperty.ATTRIBUTE_REFENTITYID)) {
					if (StringUtils.isNotBlank(entityId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFENTITYID),
								entityId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_REFENTITYID);
						int pos = ap.iterateAttr();
						xm.removeAttribute(pos);
					}
				} else {
					if (StringUtils.isNotBlank(entityId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								GOTProperty.ATTRIBUTE_REFENTITYID, entityId));
					}
				}
			}
		}
	}

	/**
	 * 返回属性指向的实体内置ID
	 * 
	 * @return
	 * @throws NavException
	 */
	public String getRefInnerId() throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			return VTDUtils.getAttributeValue(vn,
					GOTProperty.ATTRIBUTE_REFINNERID);
		}
	}

	/**
	 * 设置属性指向的实体内置ID
	 * 
	 * @param innerId
	 *            如果为空，则表示删除REFINNERID属性<br>
	 * @throws VTDException
	 * @throws IOException
	 * @throws NavException
	 */
	public synchronized void setRefInnerId(String innerId)
			throws VTDException, IOException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			XMLModifier xm = node.getEntity().getEntityModifier();
			synchronized (xm) {
				recoverNode();
				if (vn.hasAttr(GOTProperty.ATTRIBUTE_REFINNERID)) {
					if (StringUtils.isNotBlank(innerId)) {
						xm.updateToken(vn.getAttrVal(ATTRIBUTE_REFINNERID),
								innerId);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(ATTRIBUTE_REFINNERID);
						int pos = ap.iterateAttr();
						xm.removeAttribute(pos);
					}
				} else {
					if (StringUtils.isNotBlank(innerId)) {
						xm.insertAttribute(String.format(" %s=\"%s\" ",
								GOTProperty.ATTRIBUTE_REFINNERID, innerId));
					}
				}
			}
		}
	}

	public synchronized void setAttribute(String innerId, String refEntityId,
			String refInnerId) {
	}

	public boolean hasAttribute(String name) throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			return VTDUtils.hasAttribute(vn, name);
		}
	}

	public String getAttributeValue(String name) throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			return VTDUtils.getAttributeValue(vn, name);
		}
	}

	public String getAttributeValue(String name, String defaultVal)
			throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			String val = VTDUtils.getAttributeValue(vn, name);
			// Only a missing attribute, reported as null by the lookup, falls back to defaultVal.
			if (val == null) {
				val = defaultVal;
			}
			return val;
		}
	}

	public void setAttributeValue(String name, String value)
			throws VTDException, IOException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			XMLModifier xm = node.getEntity().getEntityModifier();
			recoverNode();
			synchronized (xm) {
				// Unlike the id setters, a non-blank value is escaped here before it is used to
				// update or insert.
				if (StringUtils.isNotBlank(value)) {
					value = VTDUtils.escapeChar(value);
				}
				if (VTDUtils.hasAttribute(vn, name)) {
					if (StringUtils.isNotBlank(value)) {
						xm.updateToken(vn.getAttrVal(name), value);
					} else {
						AutoPilot ap = new AutoPilot(vn);
						ap.selectAttr(name);
						int pos = ap.iterateAttr();
						xm.removeAttribute(pos);
					}
				} else {
					if (StringUtils.isNotBlank(value)) {
						// The inserted text starts with a space so it stays separated from what
						// precedes it in the start tag.
						xm.insertAttribute(String.format(" %s=\"%s\"", name,
								value));
					}
				}
			}
		}
	}

	public Map<String, String> getAttributes() throws PilotException,
			NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			recoverNode();
			return VTDUtils.getAttributes(vn);
		}
	}

	protected void recoverNode() throws NavException {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			// propertyIndex must still point at this Property element in the navigator's current
			// parse; the lock is reentrant, so callers already holding it are not blocked.
			vn.recoverNode(propertyIndex);
		}
	}

	/**
	 * 类似于DOM的OuterHTML属性<br>
	 * 得到Property的标签的XML文本
	 */
	public String dumpFragment() {
		VTDNav vn = node.getEntity().getEntityNav();
		synchronized (vn) {
			// Navigation and IO failures become an unchecked ERPException, which lets toString
			// call this without a throws clause.
			try {
				recoverNode();
				return VTDUtils.dumpFragment(vn);
			} catch (IOException | NavException e) {
				throw new ERPException("GOTNode获取XML段失败!");
			}
		}
	}

	@Override
	public String toString() {
		return dumpFragment();
	}

}
