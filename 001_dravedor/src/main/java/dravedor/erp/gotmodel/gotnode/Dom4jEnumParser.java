/*
 * Builds a GOT_Enum from an Enum element: the base parse, then label, help text and display
 * settings, then one item for each direct EnumItem child, appended in document order.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

class Dom4jEnumParser extends Dom4jParserBase {
    public Dom4jEnumParser() {
    }

    @Override
    public boolean supports(Element element) {
        return element != null && "Enum".equals(element.getName());
    }

    public GOT_Enum parseEnum(Element element) {
        GOT_Enum entity = (GOT_Enum) super.parser(element);
        entity.label = getLabelProperty(element);
        entity.helpText = getHelpTextProperty(element);
        entity.displayLength = getDisplayLengthProperty(element);
        entity.displayStyle = getDisplayStyleProperty(element);

        // <EnumItem>
        List $elements = element.elements("EnumItem"); //Array<Element>
        for (Element $element : (List<Element>) $elements) {
            GOT_Enum.GOT_EnumItem enumItem = entity.new GOT_EnumItem();
            enumItem.id = getIdAttribute($element);
            enumItem.name = getNameAttribute($element);
            enumItem.label = getLabelProperty($element);
            // Value must be decimal integer text, otherwise parseInt throws and the whole enum
            // fails to parse.
            enumItem.value = Integer.parseInt(getPropertyValue($element, "Value"));
            entity.enumItems.add(enumItem);
        }

        return entity;
    }

    @Override
    public GOT_Entity parser(Element element) {
        return parseEnum(element);
    }
}
