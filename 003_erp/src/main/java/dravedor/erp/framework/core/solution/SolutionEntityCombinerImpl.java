package dravedor.erp.framework.core.solution;

import org.dom4j.Attribute;
import org.dom4j.Element;

import java.util.List;
import java.util.Objects;

/**
 * Merges an upper (plug-in) version of an entity node into the original element: its attributes
 * replace the original's, a child element with the same tag, id, name and Name text is merged in
 * the same way, a leaf takes the upper text, and a child the original lacks is added.
 */
public class SolutionEntityCombinerImpl implements SolutionEntityCombiner {
	@Override
	@SuppressWarnings("unchecked")
	public void combineEntity(Element entity, Element combinedEntity) {
		for (Attribute attribute : (List<Attribute>) combinedEntity.attributes()) {
			entity.addAttribute(attribute.getQName(), attribute.getValue());
		}
		if (combinedEntity.elements().isEmpty()) {
			entity.setText(combinedEntity.getText());
			return;
		}
		for (Element combinedChild : (List<Element>) combinedEntity.elements()) {
			Element child = findChild(entity, combinedChild);
			if (child == null) {
				entity.add(combinedChild.createCopy());
			} else {
				combineEntity(child, combinedChild);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Element findChild(Element entity, Element combinedChild) {
		for (Element child : (List<Element>) entity.elements(combinedChild.getQName())) {
			if (Objects.equals(child.attributeValue("id"), combinedChild.attributeValue("id"))
					&& Objects.equals(child.attributeValue("name"), combinedChild.attributeValue("name"))
					&& Objects.equals(child.elementText("Name"), combinedChild.elementText("Name"))) {
				return child;
			}
		}
		return null;
	}
}
