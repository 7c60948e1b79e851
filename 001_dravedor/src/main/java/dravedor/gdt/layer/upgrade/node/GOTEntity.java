/*
 * Wraps one parsed XML entity held in a VTD navigator and keeps an XMLModifier bound to that
 * navigator. Edits are queued on the modifier and become visible only when applyModifier writes
 * them out, reparses the result into a fresh navigator, rebinds the modifier to it and marks the
 * entity modified. The constructor binds the modifier and registers the entity as its own owning
 * entity at the root index. Navigator access, the modifier and the id lookup all lock the entity,
 * and the navigator as well where it is read.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.util.VTDUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT实体类
 *
 */
public class GOTEntity extends GOTNode {
	
	private VTDNav entityNav;
	private XMLModifier modifier;
	/**
	 * Set by applyModifier and not cleared anywhere in this class, so it records whether any edit
	 * was ever applied.
	 */
	private boolean modify=false;
	
	public GOTEntity(VTDNav entityNav) throws VTDException {
		this.entityNav=entityNav;
		this.modifier=new XMLModifier();
		this.modifier.bind(entityNav);
		setEntity(this);
		setNodeIndex(entityNav.getRootIndex());
	}

	synchronized VTDNav getEntityNav() {
		synchronized (this.entityNav) {
			return entityNav;
		}
	}
	
	synchronized XMLModifier getEntityModifier() {
		return modifier;
	}
	
	/**
	 * Offsets from the old navigator no longer fit the reparsed document, so the node index is
	 * reset to the new root. The modifier is reset and rebound because it belongs to the replaced
	 * navigator.
	 */
	public synchronized void applyModifier() throws VTDException, IOException {
		synchronized (entityNav) {
			entityNav=modifier.outputAndReparse();
			setNodeIndex(entityNav.getRootIndex());
			modifier.reset();
			modifier.bind(entityNav);
			modify=true;
		}
	}
	
	public boolean hasModify() {
		return modify;
	}
	
	/**
	 * The node type text must exactly match an EntityType constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	public EntityType getEntityType() {
		return EntityType.valueOf(getNodeType());
	}
	
	public synchronized GOTNode getChildNode(String nodeId) throws VTDException {
		synchronized (entityNav) {
			recoverNode();
			// Searches every element in the document for a matching id attribute and returns null
			// when none is found.
			if(VTDUtils.toXPathElement(entityNav,String.format("//*[@id='%s']", nodeId))) {
				return new GOTNode(this, entityNav.getCurrentIndex());
			}else {
				return null;
			}
		}
	}

	/**
	 * 解析实体XML文本（UTF-8）
	 */
	public static GOTEntity parse(String xml) {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 解析实体XML内容
	 */
	public static GOTEntity parse(byte[] xml) {
		try {
			return new GOTEntity(VTDUtils.parseXML(xml));
		} catch (VTDException | IOException e) {
			throw new ERPException("解析GOT实体错误", e);
		}
	}

	/**
	 * 实体的XML文本解析为dom4j元素；修改器中未应用的修改不在其中
	 */
	public Element toElement() {
		try {
			return DocumentHelper.parseText(asXML()).getRootElement();
		} catch (DocumentException e) {
			throw new ERPException("GOT实体转换为Element失败", e);
		}
	}

	@Override
	public GOTEntity clone() {
		try {
			// The copy gets a new modifier of its own, so edits still pending on this entity's
			// modifier are not carried over.
			return new GOTEntity(entityNav.cloneNav());
		} catch (VTDException e) {
			throw new ERPException("clone GOTEntity Error", e);
		}
	}
}
