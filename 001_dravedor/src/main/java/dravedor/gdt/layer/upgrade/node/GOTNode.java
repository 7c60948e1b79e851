/*
 * Wraps one element of an entity's XML as a handle that stores only its token index into the
 * entity's shared VTDNav cursor. Almost every operation locks that VTDNav, calls recoverNode to
 * move the cursor back to this element, and then reads it or walks to relatives. Writes go through
 * the entity's XMLModifier, locked after the VTDNav, so edits are queued there rather than in the
 * navigator being read. Related nodes and properties are returned as new handles built from the
 * cursor's index once it has moved. A "Properties" child holds Property/Name/Value items and is
 * skipped when child elements are listed.
 */
package dravedor.gdt.layer.upgrade.node;

import com.ximpleware.AutoPilot;
import com.ximpleware.ModifyException;
import com.ximpleware.NavException;
import com.ximpleware.PilotException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.util.VTDUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class GOTNode {

	/**
	 * Owning entity; it supplies the VTDNav and XMLModifier that every node of the entity shares,
	 * so all locking is done on those two objects.
	 */
	private volatile GOTEntity entity;
	/**
	 * Token index of this element in the VTDNav; recoverNode moves the shared cursor back here.
	 */
	private int nodeIndex;
	/**
	 * Set once setName is called with a name that differs from the current one.
	 */
	private boolean rename = false;
	private String origName;

	/** 节点类型 */
	private String nodeType;

	/**
	 * Leaves entity and index unset; setEntity and setNodeIndex must be called before any access,
	 * and getNodeType then fills the type lazily.
	 */
	GOTNode() {

	}

	protected GOTNode(GOTEntity entity, int nodeIndex) throws NavException {
		this.entity = entity;
		this.nodeIndex = nodeIndex;
		// Moves the shared cursor to nodeIndex, which is where callers building a node from
		// getCurrentIndex already stand, so loops over siblings are not disturbed.
		this.nodeType = getNodeType();
	}

	public GOTEntity getEntity() {
		return entity;
	}

	void setEntity(GOTEntity entity) {
		this.entity = entity;
	}

	void setNodeIndex(int nodeIndex) {
		this.nodeIndex = nodeIndex;
	}

	public boolean isRename() {
		return rename;
	}

	public String getOrigName() {
		return origName;
	}

	/**
	 * Lazily caches the element name; once set it is never reread, even if setNodeIndex later
	 * points the node elsewhere.
	 */
	public String getNodeType() {

		try {
			if (this.nodeType == null) {
				VTDNav entityNav = entity.getEntityNav();

				synchronized (entityNav) {

					recoverNode();

					this.nodeType = entityNav.toString(nodeIndex);
				}
			}
		} catch (NavException e) {
			throw new RuntimeException("获取节点类型异常", e);
		}
		return nodeType;
	}

	public boolean isEntityNode() throws NavException {
		// True for any element whose name equals the entity's node type, not only for the entity's
		// own root element.
		return getNodeType().equals(getEntity().getNodeType());
	}

	public String getId() {
		try {
			VTDNav entityNav = entity.getEntityNav();

			synchronized (entityNav) {

				recoverNode();

				return this.getAttributeValue("id");
			}
		} catch (Exception e) {
			throw new RuntimeException("获取节点编号错误", e);
		}
	}

	public String getName() {
		try {
			VTDNav entityNav = entity.getEntityNav();

			synchronized (entityNav) {
				recoverNode();

				return this.getAttributeValue("name");
			}
		} catch (NavException e) {
			throw new RuntimeException("获取节点名称错误", e);
		}
	}

	public void setName(String name) throws VTDException, IOException {

		// origName receives the name read at this moment, so each call with a differing name
		// overwrites it.
		if (!getName().equals(name)) {

			rename = true;
			origName = getName();

		}
		setAttributeValue("name", name);
	}

	public String getCreatedLayer() throws NavException {

		VTDNav entityNav = entity.getEntityNav();

		synchronized (entityNav) {
			recoverNode();

			return this.getAttributeValue("createdLayer");
		}

	}

	public String getModifiedLayer() throws NavException {

		VTDNav entityNav = entity.getEntityNav();

		synchronized (entityNav) {
			recoverNode();

			return this.getAttributeValue("modifiedLayer");
		}

	}

	public GOTNode getParent() throws NavException {
		VTDNav entityNav = getEntity().getEntityNav();
		synchronized (entityNav) {
			recoverNode();
			// Returns null when the cursor has no parent element; otherwise the cursor stays on
			// the parent.
			if (VTDUtils.toParent(entityNav)) {
				return new GOTNode(entity, entityNav.getCurrentIndex());
			} else {
				return null;
			}
		}
	}

	public GOTNode getPrevSiblingNode() throws VTDException {
		VTDNav entityNav = getEntity().getEntityNav();
		synchronized (entityNav) {
			recoverNode();

			// Only siblings with this node's element name are considered.
			if (VTDUtils.toPrevSiblingElement(entityNav, getNodeType())) {
				return new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
			} else {
				return null;
			}
		}
	}

	public GOTNode getNextSiblingNode() throws VTDException {
		VTDNav entityNav = getEntity().getEntityNav();

		synchronized (entityNav) {
			recoverNode();
			if (VTDUtils.toNextSiblingElement(entityNav, getNodeType())) {
				return new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
			} else {
				return null;
			}
		}
	}

	/**
	 * 宽度优先遍历
	 * 
	 * @param recursive
	 *            是否递归
	 * @throws VTDException
	 */
	public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException {
		synchronized (getEntity().getEntityNav()) {
			return getChildNodeBFS(this, recursive);
		}
	}

	/**
	 * Uses nodeList as its own queue: direct children are appended first, then each listed node's
	 * children go to the end, while count is refreshed so new entries are also visited. Example:
	 * root children A and B, with C under A, gives [A, B, C].
	 */
	private List<GOTNode> getChildNodeBFS(GOTNode node, boolean recursive) throws VTDException {
		List<GOTNode> nodeList = new ArrayList<>();

		node.recoverNode();
		VTDNav entityNav = node.getEntity().getEntityNav();
		if (VTDUtils.toFirstChildElement(entityNav)) {

			// A leading Properties child is skipped; if it is the only child, the node has no
			// child elements.
			if ("Properties".equals(VTDUtils.getName(entityNav))) {
				if (!VTDUtils.toNextSiblingElement(entityNav)) {
					return nodeList;
				}
			}

			do {

				// Inside do-while, continue jumps to the loop condition, so the cursor still
				// advances to the next sibling.
				if ("Properties".equals(VTDUtils.getName(entityNav))) {
					continue;
				}

				GOTNode childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
				nodeList.add(childNode);
			} while (VTDUtils.toNextSiblingElement(entityNav));
		}

		// Without recursion only direct children are returned.
		if (!recursive) {
			return nodeList;
		}

		int count = nodeList.size();
		for (int i = 0; i < count; i++) {
			GOTNode childNode = nodeList.get(i);
			// Moves the shared cursor onto the queued child so its own children can be read.
			childNode.recoverNode();

			if (VTDUtils.toFirstChildElement(entityNav)) {

				if ("Properties".equals(VTDUtils.getName(entityNav))) {
					// A child whose only element is Properties adds nothing and the loop moves to
					// the next queued node.
					if (!VTDUtils.toNextSiblingElement(entityNav)) {
						continue;
					}
				}
				do {

					if ("Properties".equals(VTDUtils.getName(entityNav))) {
						continue;
					}

					childNode = new GOTNode(this.getEntity(), entityNav.getCurrentIndex());
					nodeList.add(childNode);
				} while (VTDUtils.toNextSiblingElement(entityNav));
			}
			// Picks up nodes appended in this pass so the loop goes on through deeper levels.
			count = nodeList.size();
		}
		return nodeList;
	}

	public boolean hasAttribute(String name) throws NavException {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			recoverNode();
			return VTDUtils.hasAttribute(entityNav, name);
		}
	}

	public String getAttributeValue(String name) throws NavException {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			recoverNode();
			return VTDUtils.getAttributeValue(entityNav, name);
		}
	}

	/**
	 * Lock order is VTDNav first, then XMLModifier, as in every editing method here.
	 */
	public void setAttributeValue(String name, String value) throws VTDException, IOException {

		VTDNav entityNav = entity.getEntityNav();

		synchronized (entityNav) {

			XMLModifier modifier = entity.getEntityModifier();

			recoverNode();

			synchronized (modifier) {

				if (VTDUtils.hasAttribute(entityNav, name)) {
					// A blank value removes an existing attribute and never adds a new one. The
					// value is written escaped.
					if (StringUtils.isNotBlank(value)) {
						modifier.updateToken(entityNav.getAttrVal(name), escapeAttr(value));
					} else {
						// removeAttribute needs the index of the attribute name token, which
						// iterateAttr yields for the selected name.
						AutoPilot pilot = new AutoPilot(entityNav);
						pilot.selectAttr(name);
						int attrNameIndex = pilot.iterateAttr();
						modifier.removeAttribute(attrNameIndex);
					}
				} else {
					// A missing attribute with a blank value is left absent.
					if (StringUtils.isNotBlank(value)) {
						// insertAttribute appends the text after the element's name in the start
						// tag, hence the leading space.
						modifier.insertAttribute(String.format(" %s=\"%s\"", name, escapeAttr(value)));
					}
				}
			}
		}
	}

	/**
	 * Ampersand is replaced first so the entities added later are not escaped again. Example: a<"b
	 * becomes a&lt;&quot;b.
	 */
	private static String escapeAttr(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * Quotes text as an XPath string literal. Example: it's becomes "it's"; a'b"c has both quote
	 * kinds and becomes concat('a',"'",'b"c').
	 */
	private static String toXPathLiteral(String text) {
		if (!text.contains("'")) {
			return "'" + text + "'";
		}
		if (!text.contains("\"")) {
			return "\"" + text + "\"";
		}
		return "concat('" + text.replace("'", "',\"'\",'") + "')";
	}

	public Map<String, String> getAttributes() throws PilotException, NavException {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			recoverNode();
			return VTDUtils.getAttributes(entityNav);
		}
	}

	/**
	 * True when any Property under this node's Properties has a Name equal to the given text.
	 */
	public boolean hasProperty(String propertyName) throws VTDException {

		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			recoverNode();
			// The name is placed into the XPath as a quoted literal.
			return VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()=%s]", toXPathLiteral(propertyName)));
		}
	}

	public List<GOTProperty> getPropertys() throws VTDException {

		VTDNav entityNav = entity.getEntityNav();

		synchronized (entityNav) {

			List<GOTProperty> propertys = new ArrayList<>();
			recoverNode();
			// The cursor lands on the first matching Property, and the loop then walks the sibling
			// elements that follow it.
			if (VTDUtils.toXPathElement(entityNav, "Properties/Property")) {
				do {
					GOTProperty property = new GOTProperty(this, entityNav.getCurrentIndex());
					propertys.add(property);
				} while (VTDUtils.toNextSiblingElement(entityNav));
			}
			return propertys;
		}
	}

	public GOTProperty getProperty(String propertyName) throws VTDException {

		VTDNav entityNav = entity.getEntityNav();

		synchronized (entityNav) {

			GOTProperty property = null;
			recoverNode();
			// The trailing /.. moves from the matching Name up to its Property element; null is
			// returned when no Name matches.
			if (VTDUtils.toXPathElement(entityNav, String.format("Properties/Property/Name[text()=%s]/..", toXPathLiteral(propertyName)))) {
				property = new GOTProperty(this, entityNav.getCurrentIndex());
			}
			return property;
		}
	}

	/**
	 * Returns null when nothing matches and throws when more than one node matches.
	 */
	public GOTNode selectSingleNode(String xpath) throws VTDException {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			List<GOTNode> selectNodes = selectNodes(xpath);

			if (selectNodes.size() > 1) {
				throw new ERPException(String.format("xpath表达式【%s】选择的节点不唯一", xpath));
			}
			
			return selectNodes.isEmpty() ? null : selectNodes.get(0);
		}
	}

	public List<GOTNode> selectNodes(String xpath) throws VTDException {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			List<GOTNode> nodes = new ArrayList<>();

			// The cursor is put on this node before the XPath is evaluated, so relative
			// expressions start here.
			recoverNode();
			AutoPilot pilot = new AutoPilot(entityNav);
			pilot.selectXPath(xpath);
			int index = -1;
			while ((index = pilot.evalXPath()) != -1) {
				nodes.add(new GOTNode(entity, index));
			}

			// Resets the AutoPilot's XPath evaluation once every match has been collected.
			pilot.resetXPath();
			return nodes;
		}

	}

	/**
	 * 按xpath选择Property节点，每个Property归属其Properties的父节点，
	 * 例如"//Property[@refentityid]"选出实体中所有带refentityid的属性
	 */
	public List<GOTProperty> selectPropertys(String xpath) {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			try {
				List<Integer> indexes = new ArrayList<>();

				recoverNode();
				AutoPilot pilot = new AutoPilot(entityNav);
				pilot.selectXPath(xpath);
				int index = -1;
				while ((index = pilot.evalXPath()) != -1) {
					indexes.add(index);
				}
				pilot.resetXPath();

				// 先取完所有结果再移动游标，否则会打断xpath的遍历
				List<GOTProperty> propertys = new ArrayList<>();
				for (int propertyIndex : indexes) {
					entityNav.recoverNode(propertyIndex);
					// The two steps climb from Property to Properties to the element that owns the
					// property.
					VTDUtils.toParent(entityNav);
					VTDUtils.toParent(entityNav);
					GOTNode node = new GOTNode(entity, entityNav.getCurrentIndex());
					propertys.add(new GOTProperty(node, propertyIndex));
				}
				return propertys;
			} catch (VTDException e) {
				throw new RuntimeException(String.format("选择属性节点错误：%s", xpath), e);
			}
		}
	}

	/**
	 * 当前节点后插入元素
	 * 
	 * @param element
	 * @throws VTDException
	 * @throws IOException
	 */
	public void insertAfterElement(String element) throws VTDException, IOException {

		// The element text is inserted as UTF-8 bytes right after this element's end tag.
		VTDNav entityNav = getEntity().getEntityNav();

		synchronized (entityNav) {

			XMLModifier modifier = getEntity().getEntityModifier();

			synchronized (modifier) {

				recoverNode();
				modifier.insertAfterElement(element.getBytes("UTF-8"));
			}
		}
	}

	public void insertBeforeElement(String element) throws VTDException, IOException {
		VTDNav entityNav = getEntity().getEntityNav();
		synchronized (entityNav) {

			XMLModifier modifier = getEntity().getEntityModifier();

			synchronized (modifier) {
				recoverNode();
				modifier.insertBeforeElement(element.getBytes("UTF-8"));
			}
		}
	}

	public void insertAfterHead(String element) throws VTDException, IOException {

		VTDNav entityNav = getEntity().getEntityNav();
		synchronized (entityNav) {

			XMLModifier modifier = getEntity().getEntityModifier();

			synchronized (modifier) {
				recoverNode();

				// When a Properties child exists, new content goes after it so Properties stays
				// the first child; otherwise it goes right after the start tag.
				if (VTDUtils.toFirstChildElement(entityNav, "Properties")) {
					modifier.insertAfterElement(element.getBytes("UTF-8"));
				} else {
					modifier.insertAfterHead(element.getBytes("UTF-8"));
				}
			}
		}
	}

	public void insertBeforeTail(String element) throws VTDException, IOException {
		VTDNav entityNav = getEntity().getEntityNav();
		synchronized (entityNav) {

			XMLModifier modifier = getEntity().getEntityModifier();

			synchronized (modifier) {
				recoverNode();

				// Places the text just before this element's end tag, after all existing children.
				modifier.insertBeforeTail(element.getBytes("UTF-8"));
			}
		}
	}

	/**
	 * The entity node itself is never removed; any other element is removed whole, from its start
	 * tag to its end tag.
	 */
	public void remove() throws NavException, ModifyException {

		if (this.isEntityNode()) {
			return;
		}

		VTDNav entityNav = getEntity().getEntityNav();

		synchronized (entityNav) {

			XMLModifier modifier = getEntity().getEntityModifier();

			synchronized (modifier) {
				recoverNode();

				modifier.remove(entityNav.getElementFragment());
			}
		}
	}

	/**
	 * The entity node is addressed as "."; any other node gets an absolute path built by getXPath.
	 */
	public String getEntityXPath() throws NavException {
		if (this.isEntityNode()) {
			return ".";
		}

		VTDNav entityNav = getEntity().getEntityNav();

		synchronized (entityNav) {
			recoverNode();
			return getXPath(entityNav);
		}
	}

	/**
	 * Reads name, id and name attribute before climbing, then recurses to build the ancestors'
	 * steps first, up to the document root. Each step is filtered by id, else by name, else left
	 * bare. The cursor ends at the top, so callers must recover the node before reading it again.
	 */
	private synchronized String getXPath(VTDNav nav) throws NavException {

		StringBuffer pathBuf = new StringBuffer();

		String elementName = VTDUtils.getName(nav);
		String id = VTDUtils.getAttributeValue(nav, "id");
		String name = VTDUtils.getAttributeValue(nav, "name");
		if (VTDUtils.toParent(nav)) {
			pathBuf.append(getXPath(nav));
		}

		pathBuf.append("/").append(elementName);

		if (StringUtils.isNotBlank(id)) {
			pathBuf.append("[@id='").append(id).append("']");
		} else if (StringUtils.isNotBlank(name)) {
			pathBuf.append("[@name='").append(name).append("']");
		}

		return pathBuf.toString();
	}

	/**
	 * Same cursor handling as dumpFragment; the text comes from VTDUtils.asXML, and any failure is
	 * rethrown unchecked.
	 */
	public String asXML() {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			try {
				recoverNode();
				return VTDUtils.asXML(entityNav);
			} catch (Exception e) {
				throw new RuntimeException("GOTNode转换为XML文本失败", e);
			}
		}

	}

	/**
	 * Serializes this element's fragment; the causing exception is not passed to the ERPException
	 * that is thrown.
	 */
	public String dumpFragment() {
		VTDNav entityNav = entity.getEntityNav();
		synchronized (entityNav) {
			try {
				recoverNode();
				return VTDUtils.dumpFragment(entityNav);
			} catch (IOException | NavException e) {
				throw new ERPException("GOTNode获取XML段失败!");
			}
		}

	}

	/**
	 * Rebuilds the start tag with its attributes and a Properties block, then closes the tag;
	 * child elements other than Properties are not included.
	 */
	public synchronized String getNodeContent() throws VTDException, IOException {

		this.recoverNode();
		String nodeType = getNodeType();
		StringBuilder nodeBuilder = new StringBuilder();
		// nodeType here is the local copy read above, which shadows the field.
		nodeBuilder.append(String.format("<%s", nodeType));

		StringBuilder attrBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> attrIterator = this.getAttributes().entrySet().iterator();
		while (attrIterator.hasNext()) {
			Map.Entry<String, String> entry = attrIterator.next();
			attrBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
		}

		nodeBuilder.append(attrBuilder).append(">");
		
		StringBuilder propertiesBuilder = new StringBuilder();
		List<GOTProperty> propertys = this.getPropertys();
		// With no properties, no Properties element is written at all.
		if (propertys.size() > 0) {
			propertiesBuilder.append("<Properties>");
			for (GOTProperty property : propertys) {
				propertiesBuilder.append("<Property ");
				Iterator<Map.Entry<String, String>> iterator = property.getAttributes().entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, String> entry = iterator.next();
					propertiesBuilder.append(String.format(" %s=\"%s\"", entry.getKey(), entry.getValue()));
				}
				propertiesBuilder.append(">");
				propertiesBuilder.append(String.format("<Name>%s</Name>", VTDUtils.escapeChar(property.getName())));
				// A null value is written as an empty Value element, so each Property always
				// carries a Value element.
				if(property.getValue() != null){
					propertiesBuilder.append(String.format("<Value>%s</Value>", VTDUtils.escapeChar(property.getValue())));	
				}else{
					propertiesBuilder.append("<Value />");
				}
				
				propertiesBuilder.append("</Property>");
			}
			propertiesBuilder.append("</Properties>");
		}
		nodeBuilder.append(propertiesBuilder);
		nodeBuilder.append(String.format("</%s>", nodeType));

		return nodeBuilder.toString();
	}

	/**
	 * Every read or write must call this first, with the VTDNav lock held, because other nodes
	 * move the same cursor.
	 */
	protected synchronized void recoverNode() throws NavException {
		VTDNav entityNav = entity.getEntityNav();
		entityNav.recoverNode(nodeIndex);
	}

	@Override
	public String toString() {
		return dumpFragment();
	}

}
