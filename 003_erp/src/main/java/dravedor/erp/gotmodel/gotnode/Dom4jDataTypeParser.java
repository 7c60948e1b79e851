/*
 * Turns a dom4j DataType element into the matching GOT_DataType subclass by dispatching on its
 * type attribute. The outer parser accepts any DataType element. Its parser method walks the
 * registered inner parsers in registration order and hands the element to the first one whose
 * supports method matches both the element name and the type value, throwing ERPException when
 * none does. Each inner parser first runs the shared DataTypeParser.parser step (extends
 * reference, label, help text, display length), then reads the properties specific to its type.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * DataType解析器
 *
 *
 */
public class Dom4jDataTypeParser extends Dom4jParserBase<GOT_DataType> {

    /**
     * 抽象通用的解析器
     *
     * @param <T>
     */
    private abstract class DataTypeParser<T extends GOT_DataType> extends Dom4jParserBase<T> {
        /**
         * 如果是指定的类型，那么由我解析
         *
         * @param element
         * @return 节点=DataType 并且属性=模板指定的类型
         */
        @Override
        public final boolean supports(Element element) {
            // Matching on type is exact and case-sensitive: type="string", or a missing type
            // attribute (equals(null) is false), fails every inner parser, so getDataTypeParser
            // throws.
            if (element != null && "DataType".equals(element.getName()) && getSupportType().equals(element.attributeValue("type"))) {
                return true;
            }

            return false;
        }

        /**
         * 获取DataType的属性能够支持的类型，由具体的解析器定义
         *
         * @return
         */
        protected abstract String getSupportType();

        /**
         * Shared first step for every inner parser: each subclass here calls super.parser before
         * reading its own properties, so the common fields are set before the type-specific ones.
         */
        @Override
        public T parser(Element element) {
            T entity = super.parser(element);

            // extends_refid is assigned only when the element declares an extension; otherwise it
            // keeps whatever value super.parser left on the entity.
            if (hasExtends(element)) {
                entity.extends_refid = getExtendsRefEntityId(element);
            }
            entity.label = getLabelProperty(element);
            entity.helpText = getHelpTextProperty(element);
            entity.displayLength = getDisplayLengthProperty(element);

            return entity;
        }
    }

    /**
     * 字符串
     */
    private class TypeString extends DataTypeParser<GOT_DataTypeString> {
        @Override
        protected String getSupportType() {
            return "String";
        }

        @Override
        public GOT_DataTypeString parser(Element element) {
            GOT_DataTypeString dataType = super.parser(element);
            //---string size
            dataType.stringSize = getStringSizeProperty(element);
            //---trim
            dataType.trim = getTrimProperty(element);
            //---change case
            dataType.changeCase = getChangeCaseProperty(element);
            //---regular
            dataType.regular = getRegularProperty(element);
            //--Form lookup
            dataType.formLookup_refid = getFormLookupRefEnttiyId(element);
            // Boolean.parseBoolean yields true only for a case-insensitive "true", so an absent or
            // differently spelled FilterSysActive leaves filterSysActive false.
            dataType.filterSysActive = Boolean.parseBoolean(getPropertyValue(element, "FilterSysActive"));

            //---DataTypeRelation
            Element dataTypeRelationElement = element.element("DataTypeRelation");
            // The relation block is optional; without a DataTypeRelation child,
            // dataType.dataTypeRelation is not assigned by this method.
            if (dataTypeRelationElement != null) {
                // The relation is created through dataType.new, so it is bound to the data type
                // that owns it; fixed items below are bound to their relation in the same way.
                GOT_DataTypeString.DataTypeRelation dataTypeRelation = dataType.new DataTypeRelation();
                dataTypeRelation.name = getNameAttribute(dataTypeRelationElement);
                dataTypeRelation.table_refid = getPropertyRefEntityId(dataTypeRelationElement, "Table");
                dataTypeRelation.field_refid = getFieldRefInnerId(dataTypeRelationElement);
                dataTypeRelation.refMenuItem_refid = getPropertyRefEntityId(dataTypeRelationElement, "RefMenuItem");
                dataTypeRelation.filterField_refid = getPropertyRefInnerid(dataTypeRelationElement, "FilterField");
                // As with FilterSysActive, a missing ValidateDelete property parses to false.
                dataTypeRelation.validateDelete = Boolean.parseBoolean(getPropertyValue(dataTypeRelationElement, "ValidateDelete"));

                //--DataTypeRelationItem
                List<Element> fixedRelationItemElements = dataTypeRelationElement.selectNodes("./DataTypeRelationItem[@type='Fixed']");
                // Only DataTypeRelationItem children with type='Fixed' are selected; items with
                // any other type value are skipped. The items are appended in the order the XPath
                // returns them.
                for (Element fixedRelationItemElement : fixedRelationItemElements) {
                    GOT_DataTypeString.DataTypeRelation.DataTypeRelationItemFixed dataTypeRelationItemFixed = dataTypeRelation.new DataTypeRelationItemFixed();
                    dataTypeRelationItemFixed.id = getIdAttribute(fixedRelationItemElement);
                    dataTypeRelationItemFixed.name = getNameAttribute(fixedRelationItemElement);
                    dataTypeRelationItemFixed.field_refid = getFieldRefInnerId(fixedRelationItemElement);
                    dataTypeRelationItemFixed.fixedValue = getPropertyValue(fixedRelationItemElement, "FixedValue");

                    dataTypeRelation.relationItems.add(dataTypeRelationItemFixed);
                }

                // The relation is attached only after all of its fixed items have been collected.
                dataType.dataTypeRelation = dataTypeRelation;
            }

            return dataType;
        }
    }

    /**
     * 长整型
     */
    private class TypeLong extends DataTypeParser<GOT_DataTypeLong> {
        @Override
        protected String getSupportType() {
            return "Long";
        }

        @Override
        public GOT_DataTypeLong parser(Element element) {
            GOT_DataTypeLong dataType = super.parser(element);
            // Long reads the pattern and number-display flags but no decimal settings, unlike
            // Decimal.
            dataType.regular = getRegularProperty(element);
            dataType.showZero = getShowZeroProperty(element);
            dataType.thousandSeperator = getThousandSeperatorProperty(element);

            return dataType;
        }
    }

    /**
     * 小数
     */
    private class TypeDecimal extends DataTypeParser<GOT_DataTypeDecimal> {
        @Override
        protected String getSupportType() {
            return "Decimal";
        }

        @Override
        public GOT_DataTypeDecimal parser(Element element) {
            GOT_DataTypeDecimal dataType = super.parser(element);
            dataType.numOfDecimals = getNumOfDecimalsProperty(element);
            // RoundOff is matched by exact enum constant name. A blank or absent value falls back
            // to GOT_Property_RoundOff.Empty, while a non-blank name that is not a constant makes
            // valueOf throw IllegalArgumentException.
            String roundOffText = getPropertyValue(element, "RoundOff");
            if (StringUtils.isNotBlank(roundOffText)) {
                dataType.roundOff = GOT_Property_RoundOff.valueOf(roundOffText);
            } else {
                dataType.roundOff = GOT_Property_RoundOff.Empty;
            }
            dataType.regular = getRegularProperty(element);
            dataType.showZero = getShowZeroProperty(element);
            dataType.thousandSeperator = getThousandSeperatorProperty(element);
            dataType.displayDecimals = getDisplayDecimalsProperty(element);
            dataType.displayStyle = getDisplayStyleProperty(element);

            return dataType;
        }
    }

    /**
     * 日期
     */
    private class TypeDate extends DataTypeParser<GOT_DataTypeDate> {
        @Override
        protected String getSupportType() {
            return "Date";
        }

        @Override
        public GOT_DataTypeDate parser(Element element) {
            GOT_DataTypeDate dataType = super.parser(element);
            // Date, Time and DateTime read the same two properties, pattern and display style.
            dataType.regular = getRegularProperty(element);
            dataType.displayStyle = getDisplayStyleProperty(element);

            return dataType;
        }
    }

    /**
     * 时间
     */
    private class TypeTime extends DataTypeParser<GOT_DataTypeTime> {
        @Override
        protected String getSupportType() {
            return "Time";
        }

        @Override
        public GOT_DataTypeTime parser(Element element) {
            GOT_DataTypeTime dataType = super.parser(element);
            dataType.regular = getRegularProperty(element);
            dataType.displayStyle = getDisplayStyleProperty(element);

            return dataType;
        }
    }

    /**
     * 时间日期
     */
    private class TypeDateTime extends DataTypeParser<GOT_DataTypeDateTime> {
        @Override
        protected String getSupportType() {
            return "DateTime";
        }

        @Override
        public GOT_DataTypeDateTime parser(Element element) {
            GOT_DataTypeDateTime dataType = super.parser(element);
            dataType.regular = getRegularProperty(element);
            dataType.displayStyle = getDisplayStyleProperty(element);

            return dataType;
        }
    }

    /**
     * Blob
     */
    private class TypeBlob extends DataTypeParser<GOT_DataTypeBlob> {
        @Override
        protected String getSupportType() {
            return "Blob";
        }

        @Override
        public GOT_DataTypeBlob parser(Element element) {
            // Blob carries only the common fields set by DataTypeParser.
            GOT_DataTypeBlob dataType = super.parser(element);

            return dataType;
        }
    }

    /**
     * Clob
     */
    private class TypeClob extends DataTypeParser<GOT_DataTypeClob> {
        @Override
        protected String getSupportType() {
            return "Clob";
        }

        @Override
        public GOT_DataTypeClob parser(Element element) {
            // Clob, like Blob, carries only the common fields.
            GOT_DataTypeClob dataType = super.parser(element);

            return dataType;
        }
    }

    /**
     * Boolean
     */
    private class TypeBoolean extends DataTypeParser<GOT_DataTypeBoolean> {
        @Override
        protected String getSupportType() {
            return "Boolean";
        }

        @Override
        public GOT_DataTypeBoolean parser(Element element) {
            GOT_DataTypeBoolean dataType = super.parser(element);
            // Boolean reads only a display style on top of the common fields.
            dataType.displayStyle = getDisplayStyleProperty(element);

            return dataType;
        }
    }

    /**
     * Enum
     */
    private class TypeEnum extends DataTypeParser<GOT_DataTypeEnum> {
        @Override
        protected String getSupportType() {
            return "Enum";
        }

        @Override
        public GOT_DataTypeEnum parser(Element element) {
            GOT_DataTypeEnum dataType = super.parser(element);
            dataType.regular = getRegularProperty(element);
            // Source has no blank fallback: a missing or unknown value makes valueOf throw, and
            // the exception ends this parse.
            dataType.enumSource = GOT_Property_EnumSource.valueOf(getPropertyValue(element, "Source"));

            return dataType;
        }
    }

    /**
     * Component
     */
    private class TypeComponent extends DataTypeParser<GOT_DataTypeComponent> {
        @Override
        protected String getSupportType() {
            return "Component";
        }

        @Override
        public GOT_DataTypeComponent parser(Element element) {
            GOT_DataTypeComponent dataType = super.parser(element);
            dataType.label = getLabelProperty(element);

            //---DataTypeArray
            List<Element> dataTypeArrayItemElements = element.selectNodes("./DataTypeArray/DataTypeArrayItem");
            // Array items come from DataTypeArrayItem children of a DataTypeArray child; with no
            // DataTypeArray the loop does not run and arrayItems stays as initialised.
            for (Element dataTypeArrayItemElement : dataTypeArrayItemElements) {
                GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem = dataType.new DataTypeArrayItem();
                dataTypeArrayItem.id = getIdAttribute(dataTypeArrayItemElement);
                dataTypeArrayItem.name = getNameAttribute(dataTypeArrayItemElement);
                // Each item only refers to another data type by id; that type is not parsed or
                // resolved here.
                dataTypeArrayItem.refDataType_refid = getPropertyRefEntityId(dataTypeArrayItemElement, "RefDataType");

                dataType.arrayItems.add(dataTypeArrayItem);
            }
            return dataType;
        }
    }

    /**
     * 解析器列表
     */
    private List<DataTypeParser<? extends GOT_DataType>> parsers = new ArrayList<>();

    /**
     * 注册全部的DataType解析器
     */
    public Dom4jDataTypeParser() {
        // Registration order is lookup order in getDataTypeParser, but each inner parser matches
        // one distinct type string, so no two can claim the same element.
        parsers.add(new TypeString());
        parsers.add(new TypeLong());
        parsers.add(new TypeDecimal());
        parsers.add(new TypeDate());
        parsers.add(new TypeTime());
        parsers.add(new TypeDateTime());
        parsers.add(new TypeBlob());
        parsers.add(new TypeClob());
        parsers.add(new TypeBoolean());
        parsers.add(new TypeEnum());
        parsers.add(new TypeComponent());
    }

    /**
     * Accepts every DataType element whatever its type attribute. An unsupported type therefore
     * surfaces later, as the ERPException thrown by getDataTypeParser.
     */
    @Override
    public final boolean supports(Element element) {
        if (element != null && "DataType".equals(element.getName())) {
            return true;
        }

        return false;
    }

    @Override
    public GOT_DataType parser(Element element) {
        final DataTypeParser<? extends GOT_DataType> dataTypeParser = getDataTypeParser(element);

        // The chosen inner parser builds the concrete subclass, returned here as its GOT_DataType
        // base type.
        final GOT_DataType dataType = dataTypeParser.parser(element);

        return dataType;
    }

    /**
     * 根据DataType的type属性找到对应的解析器
     *
     * @param element DataType节点
     * @return
     */
    private DataTypeParser<? extends GOT_DataType> getDataTypeParser(Element element) {
        // Linear scan over the eleven registered parsers; the first match wins.
        for (DataTypeParser<? extends GOT_DataType> dataTypeParser : parsers) {
            if (dataTypeParser.supports(element)) {
                return dataTypeParser;
            }
        }
        // Example: type="Integer" matches no parser, so the message is built from "Integer".
        throw new ERPException(String.format("%s类型DataType未配置解析器", element.attributeValue("type")));
    }
}
