/*
 * Static, volatile index of GOT references: which entities and inner elements are targeted by
 * Property elements carrying refentityid, and which such properties point at nothing.
 * GOTManagerImpl calls load after every full or single-entity reload and clear on destroy; both
 * are synchronized and assign freshly built collections.
 */
package dravedor.designer.got.ref;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * GOT模型的引用关系：被引用的实体（及其内部元件）与引用它们的属性（带refentityid的Property）。
 * 引用的实体或内部元件不存在的属性记为错误结点。
 */
public class RefGOT {

	/**
	 * 引用检查发现的错误结点
	 */
	public static volatile List<RefErrorNode> refErrorNodes = new ArrayList<RefErrorNode>();

	// 被引用实体id->被引用实体
	private static volatile Map<String, RefEntity> refEntities = new LinkedHashMap<String, RefEntity>();

	/**
	 * The view wraps the map current at call time; a later load assigns a new map, so an older
	 * view keeps showing the previous references.
	 */
	public static Collection<RefEntity> getRefEntities() {
		return Collections.unmodifiableCollection(refEntities.values());
	}

	/**
	 * 由GOT模型的全部实体（实体id->实体元素）重建引用关系，之前的引用关系及错误结点清空
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void load(Map<String, Element> entities) {
		Map<String, RefEntity> loadedRefEntities = new LinkedHashMap<String, RefEntity>();
		List<RefErrorNode> errorNodes = new ArrayList<RefErrorNode>();
		for (Element entity : entities.values()) {
			// .//Property finds matching properties at any depth below the entity element.
			for (Element property : (List<Element>) entity.selectNodes(".//Property[@refentityid]")) {
				String refEntityId = property.attributeValue("refentityid");
				String refInnerId = property.attributeValue("refinnerid");
				Element refEntityElement = entities.get(refEntityId);
				// Lookup is by id in the merged model, so a reference to an entity present in no
				// layer becomes an error node.
				if (refEntityElement == null) {
					errorNodes.add(new RefErrorNode(property, String.format("引用的实体%s不存在", refEntityId)));
					continue;
				}
				RefEntity refEntity = loadedRefEntities.get(refEntityId);
				if (refEntity == null) {
					refEntity = new RefEntity(refEntityId);
					loadedRefEntities.put(refEntityId, refEntity);
				}
				// Without refinnerid the property targets the whole entity; with one, some element
				// inside the target must carry that id, e.g. refinnerid "f1" matches a child with
				// id="f1".
				if (refInnerId == null) {
					refEntity.addRefElement(property);
				} else if (refEntityElement.selectSingleNode(String.format(".//*[@id='%s']", refInnerId)) == null) {
					errorNodes.add(new RefErrorNode(property, String.format("引用的实体%s的内部元件%s不存在", refEntityId, refInnerId)));
				} else {
					RefInner refInner = refEntity.getRefInner(refInnerId);
					if (refInner == null) {
						refInner = new RefInner(refEntity, refInnerId);
						refEntity.putRefInner(refInnerId, refInner);
					}
					refInner.addRefElement(property);
				}
			}
		}
		refEntities = loadedRefEntities;
		refErrorNodes = errorNodes;
	}

	/**
	 * 清空引用关系及错误结点
	 */
	public static synchronized void clear() {
		refEntities = new LinkedHashMap<String, RefEntity>();
		refErrorNodes = new ArrayList<RefErrorNode>();
	}
}
