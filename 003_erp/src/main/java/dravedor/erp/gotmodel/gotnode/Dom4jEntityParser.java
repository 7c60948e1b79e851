/*
 * Reads entity XML files into GOT_Entity objects. Each file is loaded as a dom4j document, and its
 * root element is offered to the registered node parsers in order. The first parser whose supports
 * method accepts the root builds the entity. Any failure while reading or parsing a file is
 * rethrown as an ERPException naming that file, which also stops the batch method at that file.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * GOTEntityParser接口的dom4j技术实现
 *
 *
 */
public class Dom4jEntityParser implements GOTEntityParser {
    private List<Dom4jParser<?>> dom4jParsers = new ArrayList<>();

    {
        // Order is lookup order in getDom4jParser: the first registered parser that accepts the
        // root element is used.
        dom4jParsers.add(new Dom4jEnumParser());
        dom4jParsers.add(new Dom4jDataTypeParser());
        dom4jParsers.add(new Dom4jTableParser());
        dom4jParsers.add(new Dom4jFormParser());
        dom4jParsers.add(new Dom4jMenuItemParser());
        dom4jParsers.add(new Dom4jMenuParser());
        dom4jParsers.add(new Dom4jClassParser());
        dom4jParsers.add(new Dom4jReportParser());
    }

    @Override
    public List<GOT_Entity> parser(Collection<File> entityXmls) {
        List<GOT_Entity> entitys = new ArrayList<>();

        for (File entityXml : entityXmls) {
            // Results keep the iteration order of the given collection, one entity per file.
            entitys.add(parser(entityXml));
        }

        return entitys;
    }

    @Override
    public <T extends GOT_Entity> T parser(Class<T> entityClass, File entityXml) {
        // The cast is unchecked because T is erased. If the file yields a different entity type,
        // the ClassCastException appears at the caller's assignment, not here.
        return (T) parser(entityXml);
    }

    private GOT_Entity parser(File entityXml) {
        try {
            Document document = FileUtils.readFileToDocument(entityXml);
            //节点
            Element entityElement = document.getRootElement();

            Dom4jParser<? extends GOT_Entity> dom4jParser = (Dom4jParser<? extends GOT_Entity>) getDom4jParser(entityElement);

            return dom4jParser.parser(entityElement);

        } catch (Exception e) {
            // This also catches the ERPException from getDom4jParser and wraps it again, adding
            // the file name.
            throw new ERPException(ERPExceptionType.ERROR, String.format("解析实体%s文件异常",entityXml.getName()), e);
        }

    }

    private Dom4jParser<?> getDom4jParser(Element element) {
        for(Dom4jParser<?> dom4jParser : dom4jParsers) {
            if (dom4jParser.supports(element)) {
                return dom4jParser;
            }
        }
        throw new ERPException(String.format("%s类型节点未配置解析器", element.getName()));
    }
}
