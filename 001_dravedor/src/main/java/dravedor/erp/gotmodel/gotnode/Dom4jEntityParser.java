/*
 * Turns the XML text of one GOT entity into a GOT_Entity object. The text is parsed into a dom4j
 * document, and its root element is edited in place before any parser sees it. The edits come from
 * an optional WEB-INF/GOTConfiguration.xml and from two fixed adjustments tied to the
 * domain-configuration section. The edited root is then handed to the first registered parser
 * whose supports accepts it. The edits change Value texts of existing properties and never add
 * nodes, and any failure along the way is rethrown as an ERPException carrying the input text.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class Dom4jEntityParser implements GOTEntityParser {
    private static Logger log = Logger.getLogger(Dom4jEntityParser.class);

    /**
     * findParser tries these in this order and the first whose supports accepts the element wins,
     * so an element two parsers could claim goes to the earlier one; the list is filled only in
     * the constructor.
     */
    private List<Dom4jParser<?>> parsers = new ArrayList<>();

    public Dom4jEntityParser() {
        this.parsers.add(new Dom4jEnumParser());
        this.parsers.add(new Dom4jDataTypeParser());
        this.parsers.add(new Dom4jTableParser());
        this.parsers.add(new Dom4jFormParser());
        this.parsers.add(new Dom4jMenuItemParser());
        this.parsers.add(new Dom4jMenuParser());
        this.parsers.add(new Dom4jClassParser());
        this.parsers.add(new Dom4jReportParser());
    }

    @Override
    public GOT_Entity parser(String entityXmlText) {
        // Every step works on the same in-memory root element, so the overrides must run before
        // findParser and parsing for the parser to see the edited values.
        try {
            // 读入文本
            Document document = FileUtils.parseStringToDocument(entityXmlText);

            // 根节点，其节点名决定调用哪个解析器
            Element entityElement = document.getRootElement();

            // 应用对内置元数据的扩展配置
            applyConfigurationOverrides(entityElement);

            // 查找实体解析器
            Dom4jParser dom4jParser = findParser(entityElement);

            // 解析实体元数据
            return dom4jParser.parser(entityElement);
        } catch (Exception e) {
            // Wraps everything thrown above, including findParser's own ERPException and a failing
            // EntityType.valueOf, and the message embeds the whole input XML text.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析实体%s文件异常", entityXmlText), e);
        }
    }

    /**
     * Config-file overrides are looked up by the root's element name and id and apply only to Menu
     * and Form entities; the fixed domain-configuration adjustments after them run whether or not
     * the config file exists.
     */
    private void applyConfigurationOverrides(Element entityElement) {
        // 读入GOT元数据外部配置文件
        Element gotConfiguration = readGotConfiguration();
        if (gotConfiguration != null) {
            // Reached only when the config file exists; a root name that is not an EntityType
            // constant makes valueOf throw IllegalArgumentException, which parser turns into an
            // ERPException.
            EntityType entityType = EntityType.valueOf(entityElement.getName());
            if (entityType == EntityType.Menu) {
                // Menu overrides are keyed by the menu's id, and the menu's own Visible comes from
                // the Properties child of that entry.
                Element entityConfiguration = (Element) gotConfiguration.selectSingleNode(String.format("./Menus/Menu[@id='%s']", entityElement.attributeValue("id")));
                if (entityConfiguration != null) {
                    applyPropertyOverride(entityElement, entityConfiguration, "Visible");
                    List $elementConfigurations = entityConfiguration.elements();
                    for (Element elementConfiguration : (List<Element>) $elementConfigurations) {
                        // Properties holds the menu's own overrides, already applied above, so it
                        // names no node to look up.
                        if ("Properties".equals(elementConfiguration.getName()))
                            continue;
                        // Any other child names a node by element name and id, searched at any
                        // depth, e.g. a MenuSub entry with id 5 matches the first MenuSub with id
                        // 5 anywhere below the root; only Visible is overridden.
                        Element elementNode = (Element) entityElement.selectSingleNode(String.format(".//%s[@id='%s']", elementConfiguration.getName(), elementConfiguration.attributeValue("id")));
                        if (elementNode != null) {
                            applyPropertyOverride(elementNode, elementConfiguration, "Visible");
                        }
                    }
                }
            }
            // GOT_Form实体配置
            else if (entityType == EntityType.Form) {
                // 表单和表单数据源
                Element entityConfiguration = (Element) gotConfiguration.selectSingleNode(String.format("./Forms/Form[@id='%s']", entityElement.attributeValue("id")));
                if (entityConfiguration != null) {
                    // Each configured data source may override seven permission flags
                    // independently; a flag left blank or absent keeps the built-in value.
                    List $formDataSourceConfigurations = entityConfiguration.selectNodes("./FormDataSources/FormDataSource"); // Array<Element>
                    for (Element formDataSourceConfiguration : (List<Element>) $formDataSourceConfigurations) {
                        Element formDataSourceElement = (Element) entityElement.selectSingleNode(String.format("./FormDataSources/FormDataSource[@id='%s']", formDataSourceConfiguration.attributeValue("id")));
                        if (formDataSourceElement != null) {
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowChangeQuery");
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowExport");
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowEdit");
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowSave");
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowAdd");
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowDelete");
                            applyPropertyOverride(formDataSourceElement, formDataSourceConfiguration, "AllowAttachment");
                        }

                        // 表单数据源字段
                        if (formDataSourceElement == null)
                            continue;
                        List $formDataSourceFieldConfigurations = formDataSourceConfiguration.selectNodes("./FormDataSourceFields/FormDataSourceField");
                        for (Element formDataSourceFieldConfiguration : (List<Element>) $formDataSourceFieldConfigurations) {
                            Element formDataSourceFieldElement = (Element) formDataSourceElement.selectSingleNode(String.format("./FormDataSourceFields/FormDataSourceField[@id='%s']", formDataSourceFieldConfiguration.attributeValue("id")));
                            if (formDataSourceFieldElement != null) {
                                // 字段是否可见
                                applyPropertyOverride(formDataSourceFieldElement, formDataSourceFieldConfiguration, "Visible");
                            }
                        }
                    }

                    // 表单控件
                    List $formItemConfigurations = entityConfiguration.selectNodes("./FormDesign//FormItem"); // Array<Element>
                    for (Element formItemConfiguration : (List<Element>) $formItemConfigurations) {
                        Element formItemElement = (Element) entityElement.selectSingleNode(String.format("./FormDesign//FormItem[@id='%s']", formItemConfiguration.attributeValue("id")));
                        if (formItemElement != null) {
                            // 控件是否可编辑
                            applyPropertyOverride(formItemElement, formItemConfiguration, "AllowEdit");

                            // 控件是否可见
                            applyPropertyOverride(formItemElement, formItemConfiguration, "Visible");
                        }

                    }
                }
            }
        }

        // These fixed adjustments, keyed by entity id, run after the config-file overrides and so
        // win over a config entry for the same property; only the presence of the
        // domain-configuration section is checked, not its contents.
        if ("60000002".equals(entityElement.attributeValue("id")) /*Menu*/) {
            // Any exception in this block, for example from a property without a Value child, is
            // ignored, and parsing continues with whatever changed before it; the block below
            // behaves the same.
            try {
                DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
                Configuration configuration = environment.getConfiguration();
                ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
                if (osConfiguration != null) {
                    // 配置了domain-configuration时隐藏id为17的子菜单
                    Element menuSubElement = (Element) entityElement.selectSingleNode(String.format(".//MenuSub[@id='%s']", "17"));
                    if (menuSubElement != null) {
                        Element property = (Element) menuSubElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", "Visible"));
                        if (property != null)
                            ((Element) property.element("Value")).setText("false");
                    }
                }
            } catch (Exception ex) {
            }
        }
        else if ("20000003".equals(entityElement.attributeValue("id"))) {
            try {
                DravedorEnvironment environment = ObjectContainer.getInstance(DravedorEnvironment.class);
                Configuration configuration = environment.getConfiguration();
                ConfigurationSection osConfiguration = configuration.getSection("domain-configuration");
                if (osConfiguration != null) // 配置了domain-configuration时清除关联的菜单项引用
                {
                    // Only a direct DataTypeRelation child is checked; its RefMenuItem property
                    // gets an empty Value and loses its refentityid attribute.
                    Element relationElement = (Element) entityElement.selectSingleNode("./DataTypeRelation");
                    if (relationElement != null)
                    {
                        Element property = (Element) relationElement.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", "RefMenuItem"));
                        if (property != null) {
                            ((Element) property.element("Value")).setText("");
                            Attribute refentityidAttribute = property.attribute("refentityid");
                            if (refentityidAttribute != null)
                                property.remove(refentityidAttribute);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the file again on every parse, relative to the container directory, and returns null
     * when it is missing or unreadable, which skips all config-file overrides.
     */
    private Element readGotConfiguration() {
        // 确定文件存在
        File gotConfigurationFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/GOTConfiguration.xml");
        if (gotConfigurationFile.exists() && gotConfigurationFile.canRead()) {
            // 读入文本
            Document document = FileUtils.readFileToDocument(gotConfigurationFile);

            return document.getRootElement();
        }
        return null;
    }

    /**
     * Copies one property value from a config node onto the matching entity node, matching on the
     * text of Name under Properties/Property.
     */
    private void applyPropertyOverride(Element element, Element elementConfiguration, String propertyName) {
        // <Property>
        String xpath = String.format("./Properties/Property/Name[text()='%s']/..", propertyName);
        Element propertyConfiguration = (Element) elementConfiguration.selectSingleNode(xpath); // Element
        // Nothing happens when the config lacks the property or its Value is blank after trimming.
        if (propertyConfiguration == null || StringUtils.isBlank(propertyConfiguration.elementTextTrim("Value"))) {
            return;
        }

        // 属性名称
        String name = propertyConfiguration.elementTextTrim("Name"); // String
        String value = propertyConfiguration.elementTextTrim("Value"); // String
        // Only true or false in any letter case is copied, and verbatim: a config Value of " False
        // " is trimmed and written as "False". The target property must already exist, since none
        // is created.
        if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            // <Property>
            Element property = (Element) element.selectSingleNode(String.format("./Properties/Property/Name[text()='%s']/..", name));
            if (property != null)
                ((Element) property.element("Value")).setText(value);
        }
        // 仅仅针对指定是true或者false的属性进行外部化配置
        else {
            // Any other value, e.g. "1", is not applied; the walk up the ancestors only finds the
            // enclosing Enum, DataType, Table, Form, Menu or MenuItem element so the debug log can
            // name it.
            Element entityElement = element;
            while (entityElement != null
                    && !EntityType.Enum.name().equals(entityElement.getName())
                    && !EntityType.DataType.name().equals(entityElement.getName())
                    && !EntityType.Table.name().equals(entityElement.getName())
                    && !EntityType.Form.name().equals(entityElement.getName())
                    && !EntityType.Menu.name().equals(entityElement.getName())
                    && !EntityType.MenuItem.name().equals(entityElement.getName())) {
                entityElement = entityElement.getParent();
            }
            // These are equal when the overridden node is itself the entity element, so the log
            // names just the entity; otherwise it also names the inner node.
            if (entityElement == element) {
                log.debug(String.format("GOT %s[@id='%s']外部化配置%s属性值无效：%s", entityElement.getName(),
                        entityElement.attributeValue("id"), name, value));
            } else {
                log.debug(String.format("GOT %s[@id='%s']实体内部节点%s[@id='%s']外部化配置%s属性值无效：%s", entityElement.getName(),
                        entityElement.attributeValue("id"), element.getName(), element.attributeValue("id"), name, value));
            }
        }
    }

    /**
     * Tries the parsers in registration order; if none matches it throws an ERPException naming
     * the element, which parser wraps again.
     */
    private Dom4jParser<?> findParser(Element element) {
        // 循环调用所有的解析器判断是否支持解析此元素
        for (Dom4jParser dom4jParser : parsers) {
            if (dom4jParser.supports(element))
                return dom4jParser;
        }

        throw new ERPException(String.format("%s类型节点未配置解析器", element.getName()));
    }

}
