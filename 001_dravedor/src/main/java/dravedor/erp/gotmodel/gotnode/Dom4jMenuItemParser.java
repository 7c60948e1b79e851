/*
 * Builds a GOT_MenuItem from a MenuItem element, reading its label, help text, source, URL and
 * popup flag from its properties.
 */
package dravedor.erp.gotmodel.gotnode;

import org.dom4j.Element;

public class Dom4jMenuItemParser extends Dom4jParserBase<GOT_MenuItem> {

    public Dom4jMenuItemParser() {
    }

    @Override
    public boolean supports(Element element) {
        return element != null && "MenuItem".equals(element.getName());
    }

    @Override
    public GOT_MenuItem parser(Element element) {
        GOT_MenuItem menuItem = super.parser(element);
        menuItem.label = getLabelProperty(element);
        menuItem.helpText = getHelpTextProperty(element);
        // The SourceType text must exactly match a GOT_Property_MenuItemSource constant name,
        // otherwise valueOf throws; Source keeps only the referenced entity id.
        menuItem.sourceType = GOT_Property_MenuItemSource.valueOf(getPropertyValue(element, "SourceType"));
        menuItem.source_refid = getPropertyRefEntityId(element, "Source");
        menuItem.url = getPropertyValue(element, "URL");
        menuItem.popup = getPropertyBooleanValue(element, "Popup");
        return menuItem;
    }
}
