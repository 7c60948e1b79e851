/*
 * Checks the consistency of every reference recorded in RefGOT. For each referencing property it
 * builds Node and Property models of the referencing node and of the referenced entity or inner
 * element. It then turns the code from hasReferenceCorrect into a NodeReferenceResult and groups
 * the results by referencing entity id. The work runs as a fork/join task through
 * ExecutorServiceUtils.invoke. checkAll runs the whole check on the executor, waits for it, logs
 * each result and appends a RefErrorNode per result to RefGOT.refErrorNodes.
 */
package dravedor.designer.reference;

import dravedor.designer.compare.entity.Attribute;
import dravedor.designer.compare.entity.Node;
import dravedor.designer.compare.entity.Property;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.ref.RefEntity;
import dravedor.designer.got.ref.RefErrorNode;
import dravedor.designer.got.ref.RefGOT;
import dravedor.designer.got.ref.RefInner;
import dravedor.designer.reference.result.NodeReferenceResult;
import dravedor.designer.reference.result.ReferenceUniformityResult;
import dravedor.designer.reference.result.ResultType;
import dravedor.designer.utils.GOTHelper;
import dravedor.designer.utils.StringUtils;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ExecutorServiceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveTask;

import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * 实体（引用了这个GOT中其他实体的GOT元件）关联一致性检查帮助类
 */
public class RefEntityReferenceUniformityHelp extends AbstractReferenceUniformityHelp {
	private static Logger log = Logger.getLogger(RefEntityReferenceUniformityHelp.class);

	private RefEntityReferenceUniformityHelp() {
		super();
	}

	/**
	 * The holder class creates the singleton on first use of getInstance, relying on the JVM's
	 * class initialisation to create it only once.
	 */
	private static class RefEntityReferenceUniformityHelpHolder {
		static RefEntityReferenceUniformityHelp help = new RefEntityReferenceUniformityHelp();
	}

	public static RefEntityReferenceUniformityHelp getInstance() {
		return RefEntityReferenceUniformityHelpHolder.help;
	}

	@Override
	public List<ReferenceUniformityResult> referenceUniformityCheck() {
		// 超过 50 个实体时拆分为两个子任务并行检查
		class RefEntityRefCheckTask extends RecursiveTask<List<ReferenceUniformityResult>> {
			List<RefEntity> refEnttiys = new ArrayList<>();

			RefEntityRefCheckTask(List<RefEntity> refEnttiys) {
				this.refEnttiys = refEnttiys;
			}

			@Override
			protected List<ReferenceUniformityResult> compute() {
				// Lists of 50 or fewer are checked directly. For example, 120 entities split into
				// 60 and 60, and each of those into 30 and 30, giving four leaf tasks.
				if (refEnttiys.size() <= 50) {
					List<ReferenceUniformityResult> referenceUniformityResults = new ArrayList<ReferenceUniformityResult>();
					for (RefEntity refEntity : refEnttiys) {
						// 获取实体的引用属性,建立和引用元件的联系
						Element entityElement = refEntity.getElement();

						// Entities that are recorded but no longer in the GOT are skipped,
						// together with their inner references.
						if (entityElement == null) {// 实体当前不存在当前的GOT，
							continue;
						}

						Node refEntityNode = parser(entityElement);
						// The model keeps a reference to the entity element, looked up again here.
						refEntityNode.setElement(refEntity.getElement());
						List<Element> refElements = refEntity.getRefElements();

						if (refElements != null) {
							for (Element refElement : refElements) {
								// 获取属性的父节点
								// 获取属性父节点的父节点
								Element refNodeElement = refElement.getParent().getParent();
								Node refElementNode = parser(refNodeElement);
								refElementNode.setElement(refNodeElement);

								// The property model carries the XML attributes, which is where
								// the refentityid and refinnerid attributes read in
								// nodeReferenceUniformityCheck come from.
								Property property = new Property(refElement.elementTextTrim("Name"),
										refElement.elementTextTrim("Value"), parserAttribute(refElement.attributes()));

								// 引用属性判断
								NodeReferenceResult referenceResult = nodeReferenceUniformityCheck(refElementNode,
										property, refEntityNode);
								// A null result means no mismatch code that this class maps to an
								// error, so nothing is recorded.
								if (referenceResult != null) {
									// 获取实体检查结果
									getReferenceUniformityResult(
											GOTHelper.getEntityElement(refElement).attributeValue("id"),
											referenceUniformityResults).addNodeResult(referenceResult);
								}
							}
						}
						// Inner references are compared against the inner element's own node model
						// rather than the entity's.
						for (RefInner refInner : refEntity.getRefInners().values()) {
							if (refInner.getElement() == null) {// 内部组件当前不存在于实体中
								continue;
							}
							// 获取实体的引用属性,建立和引用元件的联系
							Node refInnerNode = parser(refInner.getElement());
							refInnerNode.setElement(refInner.getElement());
							List<Element> innerRefElements = refInner.getRefElements();

							for (Element refElement : innerRefElements) {
								// 获取属性的父节点
								// 获取属性父节点的父节点
								Element refNodeElement = refElement.getParent().getParent();
								Node refElementNode = parser(refNodeElement);
								refElementNode.setElement(refNodeElement);

								Property property = new Property(refElement.elementTextTrim("Name"),
										refElement.elementTextTrim("Value"), parserAttribute(refElement.attributes()));

								// 引用属性判断
								NodeReferenceResult referenceResult = nodeReferenceUniformityCheck(refElementNode,
										property, refInnerNode);
								if (referenceResult != null) {

									// 获取实体检查结果
									getReferenceUniformityResult(
											GOTHelper.getEntityElement(refElement).attributeValue("id"),
											referenceUniformityResults).addNodeResult(referenceResult);
								}
							}
						}
					}
					return referenceUniformityResults;
				} else {
					// subList gives views over the list copied at the top level; neither half
					// changes it, so the views stay valid while the tasks run.
					RefEntityRefCheckTask leftTask = new RefEntityRefCheckTask(
							refEnttiys.subList(0, refEnttiys.size() / 2));
					leftTask.fork();
					RefEntityRefCheckTask rightTask = new RefEntityRefCheckTask(
							refEnttiys.subList(refEnttiys.size() / 2, refEnttiys.size()));
					rightTask.fork();

					// The left result is a fresh ArrayList from its own compute, so appending to
					// it is local. Results for one entity id coming from both halves stay as
					// separate entries.
					List<ReferenceUniformityResult> result = leftTask.join();
					result.addAll(rightTask.join());
					return result;
				}
			}
		};

		// Copies RefGOT's entity collection into a list so the task can index and split it.
		return ExecutorServiceUtils.invoke(new RefEntityRefCheckTask(new ArrayList<RefEntity>(RefGOT.getRefEntities())));
	}

	/**
	 * 执行节点属性关联性检查，返回检查结果
	 * 
	 * @param node
	 *            引用方结点
	 * @param property
	 *            引用属性
	 * @param referenceNode
	 *            被引用的实体或内部组件
	 * @return 检查结果
	 */
	private NodeReferenceResult nodeReferenceUniformityCheck(Node node, Property property, Node referenceNode) {
		NodeReferenceResult result;
		result = null;

		// 引用包含内部组件
		Attribute refEntityId = property.getAttribute("refentityid");
		Attribute refEntityInnerId = property.getAttribute("refinnerid");
		// Only a refentityid without a refinnerid counts as an entity reference; every other
		// combination takes the inner-element branch.
		if (refEntityId != null && refEntityInnerId == null) {
			// 该属性指向实体
			// 引用到具体的实体对象，由实体插入的属性定义
			int type = hasReferenceCorrect(node, property, referenceNode);
			// hasReferenceCorrect codes map to results here: 1 is a type mismatch, 2 a value
			// mismatch, 3 a string size mismatch and 4 a decimal count mismatch; any other code
			// leaves the result null.
			if (type == 1) {
				result = new NodeReferenceResult(node.getId(), property.getName(),
						ResultType.ReferenceEntityTypeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 2) {
				result = new NodeReferenceResult(node.getId(), property.getName(),
						ResultType.PropertyValueMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 3) {
				result = new NodeReferenceResult(node.getId(), property.getName(), ResultType.StringSizeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			} else if (type == 4) {
				result = new NodeReferenceResult(node.getId(), property.getName(),
						ResultType.NumOfDecimalsMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
			}
		} else {
			// 该属性指向实体内部组件
			// 内部元件的值和被引用属性相同，内部元件的type也要和引用属性类型相同。
			int type = hasReferenceCorrect(node, property, referenceNode);
			// For inner-element references only codes 1 and 2 produce a result; codes 3 and 4 are
			// ignored here.
			if (type == 1) {
				result = new NodeReferenceResult(node.getId(), property.getName(),
						ResultType.ReferenceEntityInnerNodeTypeMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
				result.setReferenceEntityInnerId(refEntityInnerId.getValue());
			} else if (type == 2) {
				result = new NodeReferenceResult(node.getId(), property.getName(),
						ResultType.PropertyValueMismatching);
				result.setReferenceEntityId(refEntityId.getValue());
				result.setReferenceEntityInnerId(refEntityInnerId.getValue());
			}
		}
		return result;
	}

	/**
	 * 获取实体一致性检查结果,如果该实体的检查结果不存在，直接生成添加
	 * 
	 * @param entityId
	 *            要检查结果的实体id
	 * @param results
	 *            所有的实体检查结果集
	 * @return 检查的实体对应的检查结果
	 */
	private ReferenceUniformityResult getReferenceUniformityResult(String entityId,
			List<ReferenceUniformityResult> results) {
		ReferenceUniformityResult result = null;
		// The scan does not stop at a match, so the last entry with that id wins. Each lookup is
		// linear in the number of entities with results.
		for (ReferenceUniformityResult referenceUniformityResult : results) {
			if (entityId.equals(referenceUniformityResult.getEntityId())) {
				result = referenceUniformityResult;
			}
		}

		// 此实体引用检查结果暂不存在，添加
		if (result == null) {
			result = new ReferenceUniformityResult(entityId);
			results.add(result);
		}
		return result;
	}

	private Node parser(Element element) {
		Node node = new Node();
		node.setNodeType(element.getName());
		// The identifier combines the tag name with the id and type attributes, for example a
		// Button with id b1 and type x gives Button_b1_x.
		node.setIdentifier(computeIdentifier(element));
		node.setAttributes(parserAttribute(element.attributes()));
		Element properties_element = element.element("Properties");
		if (properties_element != null) {
			node.setPropertys(parserPropertys(properties_element));
		}

		return node;
	}

	private List<Attribute> parserAttribute(List<?> attributes) {
		List<Attribute> attributeList = new ArrayList<Attribute>();

		// The dom4j attribute list is untyped, so only real dom4j Attribute objects are converted
		// and anything else is ignored.
		for (int i = 0; i < attributes.size(); i++) {
			Object obj = attributes.get(i);
			if (obj instanceof org.dom4j.Attribute) {
				org.dom4j.Attribute attribute_element = (org.dom4j.Attribute) obj;
				attributeList.add(new Attribute(attribute_element.getName(), attribute_element.getValue()));
			}
		}
		return attributeList;
	}

	private List<Property> parserPropertys(Element properties) {
		List<Property> propertys = new ArrayList<Property>();

		// Only direct Property children of the Properties element are read; Name and Value are
		// trimmed, and a missing child gives a null value.
		List<Element> propertyElements = properties.elements("Property");
		for (Element property_element : propertyElements) {
			propertys.add(new Property(property_element.elementTextTrim("Name"), property_element.elementTextTrim(
					"Value"), parserAttribute(property_element.attributes())));
		}

		return propertys;
	}

	private String computeIdentifier(Element element) {
		String identifier = element.getName();
		// Empty or missing id and type attributes are left out, so an element with neither yields
		// just its tag name.
		if (!StringUtils.isEmpty(element.attributeValue("id"))) {
			identifier += "_" + element.attributeValue("id");
		}
		if (!StringUtils.isEmpty(element.attributeValue("type"))) {
			identifier += "_" + element.attributeValue("type");
		}

		return identifier;
	}

	public static void checkAll() {
		// The check runs on the shared executor while this thread blocks in get below; the
		// fork/join work inside goes through ExecutorServiceUtils.invoke.
		Future<?> refEnttiyReferenceCheckFuture = ExecutorServiceUtils.submit(new Runnable() {
			@Override
			public void run() {
				log.info("RefEntity关联检查");
				long timeMills = System.currentTimeMillis();
				List<ReferenceUniformityResult> referenceUniformityCheckResults = RefEntityReferenceUniformityHelp
						.getInstance().referenceUniformityCheck();

				if (referenceUniformityCheckResults.isEmpty())
					return;

				for (ReferenceUniformityResult referenceUniformityResult : referenceUniformityCheckResults) {

					log.info("实体：" + referenceUniformityResult.getEntityId() + System.getProperty("line.separator"));
					// The entity element passed to RefErrorNode makes each record an Entity-type
					// node for the referencing entity, with the result's text as its error info.
					Element entity = ObjectContainer.getInstance(GOTManager.class).getEntity(
							referenceUniformityResult.getEntityId());
					for (NodeReferenceResult nodeReferenceUniformityResult : referenceUniformityResult.getNodeResults()) {
						log.info(nodeReferenceUniformityResult);
						RefErrorNode refErrorNode = new RefErrorNode(entity, nodeReferenceUniformityResult.toString());
						RefGOT.refErrorNodes.add(refErrorNode);
					}
				}
				log.debug(String.format("RefEntity关联检查耗时%sms", System.currentTimeMillis() - timeMills));
			}
		});
		try {
			// Waits for the check to finish. Interruption or a failure inside the task is only
			// logged, so callers do not see it as an exception.
			refEnttiyReferenceCheckFuture.get();
		} catch (InterruptedException | ExecutionException e) {
			log.warn("RefEntity关联检查错误", e);
		}
	}
}
