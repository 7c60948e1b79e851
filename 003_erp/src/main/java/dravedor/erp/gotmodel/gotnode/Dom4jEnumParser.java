/*
 * Builds a GOT_Enum from an Enum element: after the shared base parsing it reads label, help text,
 * display length and display style. It then creates one GOT_EnumItem per direct EnumItem child, in
 * document order.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

/**
 * Enum节点解析器
 *
 *
 */
class Dom4jEnumParser extends Dom4jParserBase<GOT_Enum> {
    @Override
    public boolean supports(Element element) {
        if (element != null && "Enum".equals(element.getName())) {
            return true;
        }
        return false;
    }

    @Override
    public GOT_Enum parser(Element element) {
        GOT_Enum entity = super.parser(element);

        entity.label = getLabelProperty(element);
        entity.helpText = getHelpTextProperty(element);
        entity.displayLength = getDisplayLengthProperty(element);
        entity.displayStyle = getDisplayStyleProperty(element);

        List<Element> elements = element.elements("EnumItem");
        for (Element itemElement : elements) {
            GOT_Enum.GOT_EnumItem enumItem = entity.new GOT_EnumItem();
            enumItem.id = getIdAttribute(itemElement);
            enumItem.name = getNameAttribute(itemElement);
            enumItem.label = getLabelProperty(itemElement);
            // Value must be an integer literal; a missing or non-numeric value makes
            // Integer.parseInt throw NumberFormatException, which Dom4jEntityParser wraps with the
            // file name.
            enumItem.value = Integer.parseInt(getPropertyValue(itemElement, "Value"));

            entity.enumItems.add(enumItem);
        }

        return entity;
    }
}
